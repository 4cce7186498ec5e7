/*
 * Receives notification clicks from the Alibaba push SDK and hands their payload to Flutter. The
 * instance callback replaces the shared companion map with the click's extras and finishes itself.
 * If MainActivity is not active it is launched, and it replays the payload a second later;
 * otherwise the payload is delivered at once. Delivery posts an onClickedPushNotification call
 * carrying the map as JSON to the main thread and records a push click analytics event.
 */
package com.galnetra.magic.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.collection.arrayMapOf
import com.alibaba.sdk.android.push.AndroidPopupActivity
import com.google.gson.Gson
import com.galnetra.magic.app.push.PushMethodChannelPlugin
import com.galnetra.magic.app.statistics.StatisticsHelper
import io.flutter.plugin.common.MethodChannel

class PushPopupActivity : AndroidPopupActivity() {
    companion object {
        /**
         * Also serves as the boolean extra key that MainActivity.launch writes and
         * MainActivity.onCreate reads.
         */
        const val TAG = "PopupPushActivity"      // 点击手机通知打开app的Intent Key

        /**
         * The payload of the latest click; a click without extras clears it, so nothing is
         * resent.
         */
        private val mExtraMap: MutableMap<String, String> = mutableMapOf()
        private val mHandler = Handler(Looper.getMainLooper())

        fun onSysNoticeOpened(context: Context) {
            Log.e(TAG, "onSysNoticeOpened  $mExtraMap")
            // An empty payload sends nothing and records no statistics.
            if (mExtraMap.isEmpty()) {
                return
            }
            // map is the same object as mExtraMap, not a copy, so the posted runnable serialises
            // whatever the map holds when it runs.
            val map = mExtraMap

            try {
                Log.i(
                    TAG, "${Gson().toJson(map)}" +
                            "  ${Gson().toJson(map)}" +
                            " ${mapOf("data" to Gson().toJson(map))} "
                )

                mHandler.post {
                    MethodChannel(
                        PushMethodChannelPlugin.gMessenger!!,
                        PushMethodChannelPlugin.FLUTTER_CHANNEL_NAME
                    ).invokeMethod("onClickedPushNotification", mapOf("data" to Gson().toJson(map)))
                }
                Log.i(TAG, " MethodChannel close")

            } catch (e: Exception) {
                e.printStackTrace()
            }
            //发送统计数据
            val attributes = arrayMapOf<String, String>()
            attributes["category"] = "push"
            attributes["action"] = "click"
            // info holds the map's toString form, such as {id=7}, not JSON.
            attributes["info"] = "$mExtraMap"
            StatisticsHelper.analytics("event", attributes, context)
        }
    }

    override fun onSysNoticeOpened(
        title: String?,
        content: String?,
        extraMap: Map<String?, String?>?
    ) {
        Log.d(TAG, "Receive notification, title: $title  + content:  $content +  extraMap: $extraMap")
        mExtraMap.clear()
        if (!extraMap.isNullOrEmpty()) {
            // 通知栏被打开时自定义行为，通过Map变量获取Payload信息
            mExtraMap.putAll(extraMap.mapKeys { it.key.orEmpty() }.mapValues { it.value.orEmpty() })
        }

        // When MainActivity is not active, the payload waits in mExtraMap until
        // MainActivity.onCreate calls onSysNoticeOpened.
        if (!MainActivity.mIsActive) {
            Log.i(TAG, "mainActivity is launch")
            MainActivity.launch(this, true)
        } else {
            Log.i(TAG, "mainActivity is onSysNoticeOpened")
            onSysNoticeOpened(this)
        }
        this.finish()
    }
}
