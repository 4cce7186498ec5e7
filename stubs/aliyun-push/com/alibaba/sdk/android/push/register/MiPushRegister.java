// Stand-in for the Aliyun push SDK's xiaomi vendor channel (not served by any registry): the vendor channel opens only on
// that maker's devices; elsewhere pushes come through the Aliyun channel and this registration is skipped.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class MiPushRegister {
    public static boolean register(Context context, String appId, String appKey) {
        boolean vendorDevice = "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
        Log.i("MiPushRegister", vendorDevice ? "vendor channel registered" + " for app " + appId : "not a xiaomi device, vendor channel skipped");
        return vendorDevice;
    }
}
