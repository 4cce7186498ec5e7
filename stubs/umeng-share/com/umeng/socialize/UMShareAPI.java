// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry): asks the PackageManager whether
// a platform's app is installed, and hands the platform app's answer to the share that waits for it.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {
    static final int SHARE_REQUEST_CODE = 0x5348;
    private static UMShareAPI instance;

    private UMShareListener waitingListener;
    private SHARE_MEDIA waitingPlatform;

    /**
     * The context is ignored here, whereas Umeng's get uses it to set the SDK up.
     */
    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) instance = new UMShareAPI();
        return instance;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            activity.getPackageManager().getPackageInfo(platform.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    synchronized void await(SHARE_MEDIA platform, UMShareListener listener) {
        waitingPlatform = platform;
        waitingListener = listener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UMShareListener listener;
        SHARE_MEDIA platform;
        synchronized (this) {
            if (requestCode != SHARE_REQUEST_CODE || waitingListener == null) return;
            listener = waitingListener;
            platform = waitingPlatform;
            release();
        }
        if (resultCode == Activity.RESULT_OK) {
            listener.onResult(platform);
        } else {
            listener.onCancel(platform);
        }
    }

    public synchronized void release() {
        waitingListener = null;
        waitingPlatform = null;
    }
}
