// Stand-in for the Aliyun push SDK's oppo vendor channel (not served by any registry): the vendor channel opens only on
// that maker's devices; elsewhere pushes come through the Aliyun channel and this registration is skipped.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class OppoRegister {
    public static boolean register(Context context, String appKey, String appSecret) {
        boolean vendorDevice = "oppo".equalsIgnoreCase(Build.MANUFACTURER);
        Log.i("OppoRegister", vendorDevice ? "vendor channel registered" + " for app " + appKey : "not a oppo device, vendor channel skipped");
        return vendorDevice;
    }
}
