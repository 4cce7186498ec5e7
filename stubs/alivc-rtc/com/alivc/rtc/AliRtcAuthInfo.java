// Stand-in for the Aliyun RTC SDK (com.alivc.rtc, not served by any registry): the auth info a join is made with.
package com.alivc.rtc;

public class AliRtcAuthInfo {
    public String appId;
    public String nonce;
    public String[] gslb;
    public int timestamp;
    public String token;
    public String channelId;
    public String userId;
}
