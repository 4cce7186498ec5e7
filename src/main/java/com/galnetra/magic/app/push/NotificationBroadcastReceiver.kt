/*
 * Broadcast receiver that, for any intent it receives, sends "onNotification" with the fixed
 * argument "title" to Flutter over the push channel built on the plugin's shared messenger.
 */
package com.galnetra.magic.app.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import io.flutter.plugin.common.MethodChannel

class NotificationBroadcastReceiver: BroadcastReceiver() {

    // 消息推送的插件，用来给flutter侧发消息
    private val methodChannel: MethodChannel by lazy {
        // If gMessenger is still null, the !! throws inside onReceive's try, and lazy tries again
        // on the next broadcast.
        MethodChannel(PushMethodChannelPlugin.gMessenger!!,
                PushMethodChannelPlugin.FLUTTER_CHANNEL_NAME)
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            Log.i("Notification", "onReceive")
            methodChannel.invokeMethod("onNotification", "title")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
