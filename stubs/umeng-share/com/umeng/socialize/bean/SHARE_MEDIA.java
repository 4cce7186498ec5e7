// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry): the share platforms the app uses,
// each with the package name of the platform's own app.
package com.umeng.socialize.bean;

/**
 * Only three platforms here; the real SDK enum lists many more.
 */
public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"),
    DINGTALK("com.alibaba.android.rimet"),
    QQ("com.tencent.mobileqq");

    final String packageName;

    SHARE_MEDIA(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
