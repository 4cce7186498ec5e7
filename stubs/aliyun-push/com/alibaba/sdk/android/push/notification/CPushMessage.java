// Stand-in for the Aliyun push SDK (com.aliyun.ams, not served by any registry): a pass-through (non-notification) push message.
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
    private final String messageId;
    private final String title;
    private final String content;

    public CPushMessage(String messageId, String title, String content) {
        this.messageId = messageId;
        this.title = title;
        this.content = content;
    }

    @Override
    public String toString() {
        return "CPushMessage{" + messageId + ", " + title + ", " + content + "}";
    }
}
