// Stand-in for the Aliyun push SDK's vivo vendor channel (not served by any registry): the vendor channel opens only on
// that maker's devices; elsewhere pushes come through the Aliyun channel and this registration is skipped.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class VivoRegister {
    public static boolean register(Context context) {
        boolean vendorDevice = "vivo".equalsIgnoreCase(Build.MANUFACTURER);
        Log.i("VivoRegister", vendorDevice ? "vendor channel registered" + " for " + context.getPackageName() : "not a vivo device, vendor channel skipped");
        return vendorDevice;
    }
}
