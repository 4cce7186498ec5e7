/*
 * Starts push delivery in three steps. It registers the device with the cloud push service, then
 * creates two high-importance notification channels on API 26 and up, then registers the vendor
 * push channels. The registration result arrives in a callback and is only logged. Because
 * initChannel casts the context to Application, init must receive the Application itself. Nothing
 * in this file reads or writes rtcMap.
 */
package com.galnetra.magic.push

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.os.Build
import android.util.Log

import androidx.collection.ArrayMap

import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.register.MiPushRegister
import com.alibaba.sdk.android.push.register.OppoRegister
import com.alibaba.sdk.android.push.register.VivoRegister

object AppPush {
    /**
     * ArrayMap is not thread-safe, so concurrent access needs outside locking.
     */
    val rtcMap = ArrayMap<String, String>()

    fun init(context: Context) {
        // The log level is set before register, so registration output follows it.
        PushServiceFactory.getCloudPushService().setLogLevel(2)
        PushServiceFactory.getCloudPushService().register(
                context.applicationContext,
                object : CommonCallback {
                    override fun onSuccess(response: String?) {
                        // deviceId is read inside the callback, after registration has succeeded.
                        Log.d("pushPlugin", "register onSuccess: $response deviceId is ${PushServiceFactory.getCloudPushService().deviceId}")
                    }

                    override fun onFailed(errorCode: String?, errorMessage: String?) {
                        Log.d("PushPlugin", "register failed: $errorCode   $errorMessage")
                    }
                })

        //通道初始化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels only exist from API 26, so this block is skipped on older devices.
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            //通知渠道的id
            val id = "com.galnetra.rongmei.notification"
            //用户可以看到的通知渠道的名字.
            val name = "消息推送"
            //用户可以看到的通知渠道的描述
            val description = "一般消息推送"
            val importance = NotificationManager.IMPORTANCE_HIGH
            // Creating a channel with an existing id keeps user-changed settings, so edits here
            // may not reach devices that have already run init.
            val mChannel = NotificationChannel(id, name, importance)
            //配置通知渠道的属性
            mChannel.description = description
            //设置通知出现时的闪灯（如果 android 设备支持的话）
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            //设置通知出现时的震动（如果 android 设备支持的话）
            mChannel.enableVibration(true)
            // The values are milliseconds that alternate between wait and vibrate, starting with a
            // 100 ms wait.
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            //最后在notificationmanager中创建该通知渠道
            mNotificationManager.createNotificationChannel(mChannel)


            // The second channel is for video call alerts, so it gets a long pattern and a
            // ringtone-style sound.
            val id2 = "com.galnetra.rongmei.rtc"
            //用户可以看到的通知渠道的名字.
            val name2 = "电话通知"
            //用户可以看到的通知渠道的描述
            val description2 = "视频连线消息推送"
            val importance2 = NotificationManager.IMPORTANCE_HIGH
            val mChannel2 = NotificationChannel(id2, name2, importance2)
            //配置通知渠道的属性
            mChannel2.description = description2
            //设置通知出现时的闪灯（如果 android 设备支持的话）
            mChannel2.enableLights(true)
            mChannel2.lightColor = Color.RED
            //设置通知出现时的震动（如果 android 设备支持的话）
            mChannel2.enableVibration(true)
            // Fifty-two 500 ms entries give about 26 seconds of alternating pauses and buzzes.
            mChannel2.vibrationPattern = longArrayOf(500, 500, 500, 500, 500, 500, 500, 500,
                    500, 500, 500, 500, 500, 500, 500,500, 500, 500, 500, 500, 500, 500,
                    500, 500, 500, 500, 500, 500, 500,500, 500, 500, 500, 500, 500, 500,
                    500, 500, 500, 500, 500, 500, 500,500, 500, 500, 500, 500, 500, 500, 500, 500)
            // The channel keeps its default sound, played with ringtone audio attributes.
            val att = AudioAttributes.Builder()
            att.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            att.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            // The sound and audio attributes must be set before createNotificationChannel, because
            // the system ignores later changes to them.
            mChannel2.setSound(mChannel2.sound, att.build())
            //最后在notificationmanager中创建该通知渠道
            mNotificationManager.createNotificationChannel(mChannel2)
        }

        // Vendor registration runs after the main service register call and after the channels
        // exist.
        initChannel(context)
    }

    /**
     * Each vendor register call takes its keys from PushConfig. HuaWeiRegister gets the context
     * cast to Application, which throws ClassCastException for any other Context.
     */
    private fun initChannel(context: Context) {
        //小米通道
        MiPushRegister.register(context.applicationContext, PushConfig.MI_APP_ID, PushConfig.MI_APP_KEY);
        //华为通道
        HuaWeiRegister.register(context as Application);
        //oppo通道
        OppoRegister.register(context.applicationContext, PushConfig.OPPO_APP_KEY, PushConfig.OPPO_APP_SECRET);
        //vivo通道
        VivoRegister.register(context.applicationContext)
    }
}
