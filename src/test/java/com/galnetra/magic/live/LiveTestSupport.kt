package com.galnetra.magic.live

import android.os.Looper
import com.alivc.live.pusher.AlivcLivePusher
import com.galnetra.magic.app.MainActivity
import com.galnetra.magic.live.preferences.PreferencesHelper
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Channel for the pushToNativePage call.
 */
const val UTIL = "com.galnetra.magic/flutter_mgc_util"
/**
 * Channel carrying the "request" and "response" calls between native code and Dart.
 */
const val TRANSFER = "network.galnetra.com/transfer"

fun idle(ms: Long = 0) {
    // idleFor advances the clock and runs what falls due; idle runs only what is due now.
    if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) else shadowOf(Looper.getMainLooper()).idle()
}

/** Idles the main looper (real time passes for the request threads) until done() holds. */
fun idleUntil(done: () -> Boolean): Boolean {
    // Up to 300 tries 10 ms apart, about three seconds of real time.
    repeat(300) { idle(); if (done()) return true; Thread.sleep(10) }
    return false
}

/** PreferencesHelper caches its preferences across Robolectric's fresh applications: drop them. */
fun forgetPreferences() {
    // Nulls the static cache so the next access reloads preferences from the current application.
    PreferencesHelper::class.java.getDeclaredField("mSharedPreferences").apply { isAccessible = true }.set(null, null)
}

/** Plays Dart: waits for the native "request" of the given method, answers it by calling "response" with its id. */
fun DartExecutor.answerRequest(method: String, result: String): Map<*, *> {
    var args: Map<*, *>? = null
    check(idleUntil {
        args = callsToDart.lastOrNull { it.channel == TRANSFER && it.method == "request" && (it.arguments as Map<*, *>)["method"] == method }
            ?.arguments as Map<*, *>?
        args != null
    }) { "no $method request reached Dart" }
    Thread.sleep(50) // the requesting thread is now waiting
    // Answering with the request's own id lets the waiting thread match the response.
    dartCall(TRANSFER, "response", hashMapOf("id" to args!!["id"], "result" to result))
    return args!!
}

/** MainActivity started as the system does; Dart asks it to open the live push page. */
fun openFromDart(info: HashMap<String, Any?>): MainActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val reply = main.flutterEngine!!.dartExecutor.dartCall(UTIL, "pushToNativePage", hashMapOf("pageUrl" to "mgc_live_preview_page", "args" to hashMapOf("info" to info)))
    idle()
    // The reply must be done after one idle, or the page was never opened.
    check(reply.done) { "pushToNativePage not answered" }
    return main
}

fun liveInfo(showType: String? = "9:16", jobTag: String = "live", pushUrl: String? = "rtmp://127.0.0.1/live/42") =
    hashMapOf<String, Any?>("pushUrl" to pushUrl, "jobId" to 42, "jobTag" to jobTag, "showType" to showType, "name" to "n")

fun pusherOf(activity: LivePushActivity): AlivcLivePusher {
    // Reads the page's private controller to reach its pusher.
    val controller = LivePushActivity::class.java.getDeclaredField("mLivePushController").apply { isAccessible = true }.get(activity)
    return (controller as LivePushController).getLivePusher()!!
}
