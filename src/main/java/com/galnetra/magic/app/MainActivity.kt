/*
 * Hosts the Flutter UI and wires native entry points into it. Creation registers an opener for the
 * live push page, adds the push, config and live plugins, and checks whether the last live or
 * meeting job ended. A launch flagged as a notification click replays the stored push payload a
 * second later. Any intent without the wisdomrongmei scheme whose data has a host and query is
 * forwarded to Dart as onWebCall.
 */
package com.galnetra.magic.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.galnetra.flutter_mgc_util.NativePage
import com.galnetra.magic.app.push.PushMethodChannelPlugin
import com.galnetra.magic.live.LiveOrMeetEndChecker
import com.galnetra.magic.live.communication.ACTIVITY_LIVE_PUSH
import com.galnetra.magic.live.communication.openLivePushActivity
import com.galnetra.magic.live.transfer.RmLivePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * True from onCreate until onDestroy; PushPopupActivity reads it to choose between
         * launching this activity and delivering a click at once.
         */
        var mIsActive: Boolean = false

        fun launch(context: Context, isPopPush: Boolean) {
            val intent = Intent(context, MainActivity::class.java).apply {
                this.putExtra(PushPopupActivity.TAG, isPopPush)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mIsActive = true
        Log.e("MainActivity", taskId.toString())

        NativePage.registerNativePage(ACTIVITY_LIVE_PUSH) { _, args
            ->
            openLivePushActivity(this, args as HashMap<String, Any>?)
        }
        flutterEngine!!.plugins.add(PushMethodChannelPlugin())
        flutterEngine!!.plugins.add(ConfigMethodChannelPlugin())
        flutterEngine!!.plugins.add(RmLivePlugin())
        LiveOrMeetEndChecker(this).checkLastJobisEnd()

        val isPopupPush = intent.getBooleanExtra(PushPopupActivity.TAG, false)
        if (isPopupPush) {
            // The replay runs on the main looper one second after creation, and it dereferences
            // PushMethodChannelPlugin.gMessenger with !!.
            Handler(Looper.getMainLooper()).postDelayed({
                PushPopupActivity.onSysNoticeOpened(this)
            }, 1000)
        }
        // The same check runs in onNewIntent, so a running instance also forwards later web links.
        if (!isSchemeCall(intent)) {
            webCall(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (!isSchemeCall(intent)) {
            webCall(intent)
        }
    }

    private fun isSchemeCall(intent: Intent?): Boolean {
        return if (intent != null) {
            intent.scheme == "wisdomrongmei"
        } else {
            false
        }
    }

    // 端外调起flutter
    private fun webCall(intent: Intent?) {
        //获取跳转的Uri
        val uri = intent?.data
        //如果路由或参数为空，不执行flutter拉起
        if (uri?.host == null || uri.query == null) {
            return
        }
        val eventRouteData: MutableMap<String, String> = HashMap()
        eventRouteData["page"] = uri.host
        eventRouteData["query"] = uri.query
        val map = mapOf(
            "data" to eventRouteData
        )
        // A new channel object is built on each call over the shared messenger; the !! throws if
        // gMessenger is still null.
        val channel = MethodChannel(
            PushMethodChannelPlugin.gMessenger!!,
            PushMethodChannelPlugin.FLUTTER_CHANNEL_NAME
        )
        channel.invokeMethod("onWebCall", map)
    }

    override fun onDestroy() {
        super.onDestroy()
        mIsActive = false
    }
}
