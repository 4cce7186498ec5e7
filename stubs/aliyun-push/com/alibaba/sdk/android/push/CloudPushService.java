// Stand-in for the Aliyun push SDK (com.aliyun.ams, not served by any registry): the cloud push service, only the members the app calls.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    void bindAccount(String account, CommonCallback callback);

    void unbindAccount(CommonCallback callback);

    String getDeviceId();

    void setLogLevel(int level);
}
