// Stand-in for the Aliyun push SDK (com.aliyun.ams, not served by any registry): entry point holding the push service.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.impl.CloudPushServiceImpl;

public class PushServiceFactory {
    private static CloudPushService service;

    public static synchronized void init(Context context) {
        service = new CloudPushServiceImpl(context);
    }

    public static synchronized CloudPushService getCloudPushService() {
        if (service == null) {
            throw new IllegalStateException("PushServiceFactory.init was not called");
        }
        return service;
    }
}
