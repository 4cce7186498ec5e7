// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry): keeps the platform keys that
// ShareAction hands to the platform's app.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class PlatformConfig {
    static String weixinId;
    static String weixinSecret;
    static String dingKey;
    static String qqId;
    static String qqKey;
    static String qqFileProvider;

    public static void setWeixin(String id, String secret) {
        weixinId = id;
        weixinSecret = secret;
    }

    public static void setDing(String key) {
        dingKey = key;
    }

    public static void setQQZone(String id, String key) {
        qqId = id;
        qqKey = key;
    }

    public static void setQQFileProvider(String authority) {
        qqFileProvider = authority;
    }

    static String appId(SHARE_MEDIA platform) {
        switch (platform) {
            case WEIXIN: return weixinId;
            case DINGTALK: return dingKey;
            default: return qqId;
        }
    }
}
