// Stand-in for the Aliyun push SDK (com.aliyun.ams, not served by any registry): the cloud push service kept on this
// device. The device id is made once for this install and kept in SharedPreferences, as is the bound account;
// callbacks arrive later on the main thread, as from the service.
package com.alibaba.sdk.android.push.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class CloudPushServiceImpl implements CloudPushService {
    private static final String TAG = "CloudPushService";
    private static final String PREFS = "aliyun_push_stand_in";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_ACCOUNT = "account";

    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int logLevel = Log.INFO;

    public CloudPushServiceImpl(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void register(Context context, final CommonCallback callback) {
        final String deviceId = getDeviceId();
        log("register " + context.getPackageName() + " as " + deviceId);
        handler.post(() -> callback.onSuccess("registered " + deviceId));
    }

    @Override
    public void bindAccount(final String account, final CommonCallback callback) {
        if (account == null || account.isEmpty()) {
            handler.post(() -> callback.onFailed("ACCOUNT_EMPTY", "account is empty"));
            return;
        }
        prefs.edit().putString(KEY_ACCOUNT, account).apply();
        log("bind " + account + " to " + getDeviceId());
        handler.post(() -> callback.onSuccess(account));
    }

    @Override
    public void unbindAccount(final CommonCallback callback) {
        final String account = prefs.getString(KEY_ACCOUNT, null);
        if (account == null) {
            handler.post(() -> callback.onFailed("NO_ACCOUNT", "no account is bound"));
            return;
        }
        prefs.edit().remove(KEY_ACCOUNT).apply();
        log("unbind " + account);
        handler.post(() -> callback.onSuccess(account));
    }

    @Override
    public synchronized String getDeviceId() {
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    @Override
    public void setLogLevel(int level) {
        logLevel = level;
    }

    private void log(String message) {
        // The service's own messages are debug ones: shown when the log level lets debug through (the app sets 2).
        if (Log.DEBUG >= logLevel) {
            Log.d(TAG, message);
        }
    }
}
