/*
 * Handles push SDK callbacks: it records a push analytics event for each arrival and each click,
 * and forwards the data to Flutter through a channel on PushMethodChannelPlugin.gMessenger.
 * Arrivals of type video-call or video-call-cancel go to rtcPushProcess, which asks Flutter
 * whether the app is in the foreground and passes the answer to rtcNotificationProcess. That
 * method cancels system notifications and tracks background call notification ids in
 * AppPush.rtcMap, keyed by channelId. Clicks are forwarded from a worker thread that waits for the
 * messenger and then posts to the main thread; the other callbacks only log.
 */
package com.galnetra.magic.app.push

import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.collection.ArrayMap

import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.google.gson.Gson
import com.galnetra.magic.app.statistics.StatisticsHelper
import com.galnetra.magic.push.AppPush

import io.flutter.plugin.common.MethodChannel

import kotlin.concurrent.thread

/**
 * 自定义消息、通知处理的回调
 */
class PushMessageReceiver : MessageReceiver() {

    /**
     * The click path polls on a worker thread, but Flutter channel calls must run on the platform
     * thread, so the worker posts them through this main-looper handler.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    // 消息推送的插件，用来给flutter侧发消息
    private val methodChannel: MethodChannel by lazy {
        // Built on first use with the messenger current at that moment; if gMessenger is still
        // null, the !! throws and lazy tries again on the next access.
        MethodChannel(PushMethodChannelPlugin.gMessenger!!,
                PushMethodChannelPlugin.FLUTTER_CHANNEL_NAME)
    }

    override fun onNotificationReceivedInApp(
            context: Context,
            title: String?,
            summary: String?,
            extraMap: MutableMap<String, String>?,
            openType: Int,
            openActivity: String?,
            openUrl: String?
    ) {
        Log.i("PushMessageReceiver  ", "onNotificationReceivedInApp")
    }

    /**
     * 通知被点击打开的回调
     */
    override fun onNotificationOpened(
            context: Context,
            title: String?,
            summary: String?,
            extraMap: String?
    ) {
        Log.i("PushMessageReceiver  ", "onNotificationOpened: $title, $summary, $extraMap")
        if (extraMap != null) {
            try {
                // Checks gMessenger up to five times, 500 ms apart. A hit breaks out with i below
                // 5, so the final check is skipped and the call is sent only once. If the
                // messenger appears only during the last sleep, i ends at 5 and the check below
                // still sends the call, about 2.5 s after the click.
                thread {
                    var i = 0
                    while (i < 5) {
                        if (PushMethodChannelPlugin.gMessenger != null) {
                            mHandler.post {
                                methodChannel.invokeMethod("onClickedPushNotification", mapOf("data" to extraMap))
                            }
                            break
                        }
                        // 每隔500ms 检查一次PushMethodChannelPlugin.gMessenger 是否为空
                        i++
                        Thread.sleep(500)
                    }
                    // 最后再次判断gMessenger是否为空，不为空再调用，否则不处理
                    if (i == 5 && PushMethodChannelPlugin.gMessenger != null) {
                        mHandler.post {
                            methodChannel.invokeMethod("onClickedPushNotification", mapOf("data" to extraMap))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Recorded on every click, whether or not Flutter was reached.
        val map = ArrayMap<String, String>()
        map["category"] = "push"
        map["action"] = "click"
        if (extraMap != null) {
            map["info"] = extraMap.toString()
        }
        StatisticsHelper.analytics("event", map, context)
    }

    /**
     * 通知到达的回调
     */
    override fun onNotification(
            context: Context,
            title: String?,
            summary: String?,
            extraMap: MutableMap<String, String>?
    ) {
        Log.i("PushMessageReceiver  ", "onNotification: $title, $summary, $extraMap")
        val map = ArrayMap<String, String>()
        map["category"] = "push"
        map["action"] = "receive"
        if (extraMap != null) {
            map["info"] = extraMap.toString()
            // Forwarding needs extraMap, title and summary to all be present; the receive event
            // below is recorded either way. Its info field was captured before refactorMap adds
            // title and body.
            if (title != null && summary != null) {
                try {
                    // True means the RTC path took over a call type, possibly finishing later.
                    // Other payloads are dropped when no messenger exists, with no retry like the
                    // click path has.
                    if (!rtcPushProcess(context, title, summary, extraMap)) {
                        val payload = refactorMap(extraMap, title, summary)
                        if (PushMethodChannelPlugin.gMessenger != null) {
                            methodChannel.invokeMethod("onReceivePushNotification", payload)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        StatisticsHelper.analytics("event", map, context)
    }

    /**
     * 点击无跳转动作的通知的回调
     */
    override fun onNotificationClickedWithNoAction(
            context: Context,
            title: String?,
            summary: String?,
            extraMap: String?
    ) {
        Log.i("PushMessageReceiver  ", "onNotificationClickedWithNoAction")
    }

    /**
     * 通知删除回调
     */
    override fun onNotificationRemoved(context: Context, messageId: String) {
        Log.i("PushMessageReceiver  ", "onNotificationRemoved")
    }

    /**
     * 收到消息的回调
     */
    override fun onMessage(context: Context, cPushMessage: CPushMessage) {
        Log.i("PushMessageReceiver  ", "onMessage")
    }

    private fun rtcPushProcess(context: Context, title: String, summary: String, extraMap: MutableMap<String, String>): Boolean {
        return when (extraMap["type"]) {
            "video-call", "video-call-cancel" -> {
                if (PushMethodChannelPlugin.gMessenger != null) {
                    // The answer arrives asynchronously, so rtcPushProcess returns true before it.
                    // On error or notImplemented, nothing is cancelled, forwarded or stored.
                    methodChannel.invokeMethod("isOnForeground", null, object : MethodChannel.Result {
                        override fun success(result: Any?) {
                            rtcNotificationProcess(context, title, summary, extraMap, result as Boolean)
                        }

                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {

                        }

                        override fun notImplemented() {

                        }
                    })
                } else {
                    // With no engine attached, the app is treated as being in the background.
                    rtcNotificationProcess(context, title, summary, extraMap, false)
                }
                true
            } else -> false
        }
    }

    private fun rtcNotificationProcess(context: Context, title: String, summary: String, extraMap: MutableMap<String, String>, onForeground: Boolean) {
        val channelId = extraMap["channelId"]
        val notificationId = extraMap["_ALIYUN_NOTIFICATION_ID_"]
        val type = extraMap["type"]
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // In the foreground, the system notification is removed and the payload goes to Flutter
        // below; a missing id cancels id 0.
        if (onForeground) {
            notificationManager.cancel(notificationId?.toInt() ?: 0)
        }

        if (onForeground || type == "video-call-cancel") {
            val payload = refactorMap(extraMap, title, summary)
            methodChannel.invokeMethod("onReceivePushNotification", payload)
        }

        // Example: a background video-call with channelId c1 and notification id 7 stores
        // rtcMap[c1] = 7 below. A later video-call-cancel for c1 then cancels notification 7 and
        // removes the entry. With no stored entry, nothing is cancelled here.
        if (type == "video-call-cancel") {
            val id = AppPush.rtcMap[channelId]?.toInt()
            id?.let {
                println("--------cancel id is $id")
                notificationManager.cancel(it)
                AppPush.rtcMap.remove(channelId)
            }
        }

        if (type == "video-call" && !onForeground) {
            AppPush.rtcMap[channelId] = notificationId
        }
    }

    /**
     * Mutates the caller's map by adding title and body, then serializes the whole map with Gson
     * and wraps it. For example, {type: x} with title A and body B becomes a map whose data value
     * is a JSON string holding type, title and body.
     */
    private fun refactorMap(mutableMap: MutableMap<String, String>, title: String, body: String): Map<String, Any> {
        mutableMap["title"] = title
        mutableMap["body"] = body
        val dataStr = Gson().toJson(mutableMap)
        return mapOf("data" to dataStr)
    }
}
