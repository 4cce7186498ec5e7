// Stand-in for the Aliyun push SDK's huawei vendor channel (not served by any registry): the vendor channel opens only on
// that maker's devices; elsewhere pushes come through the Aliyun channel and this registration is skipped.
package com.alibaba.sdk.android.push.huawei;

import android.app.Application;
import android.os.Build;
import android.util.Log;

public class HuaWeiRegister {
    public static boolean register(Application application) {
        boolean vendorDevice = "huawei".equalsIgnoreCase(Build.MANUFACTURER);
        Log.i("HuaWeiRegister", vendorDevice ? "vendor channel registered" + "" : "not a huawei device, vendor channel skipped");
        return vendorDevice;
    }
}
