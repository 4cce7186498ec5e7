package com.galnetra.magic.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command's host (`./start FILE`): starts the app as a launcher would, then plays the
 * Dart side with the calls in FILE (`channel method {json args}` or `listen channel`), printing
 * replies, events and the calls native code makes to Dart.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // The system property wins over the CALLS environment variable.
        val file = System.getProperty("calls") ?: System.getenv("CALLS") ?: error("no calls file: -Dcalls=FILE")
        val app = RuntimeEnvironment.getApplication() // Robolectric made MainApplication from the manifest
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The launcher activity is resolved from the manifest, so the host needs no activity name.
        val info = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        launcher.setClassName(info.packageName, info.name)
        // setup() drives create, start, resume and visible, so the Flutter engine exists
        // afterwards.
        val activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java), launcher)
            .setup().get()
        println("started ${app.javaClass.name}, ${activity.javaClass.name}")
        val dart: DartExecutor = (activity as FlutterActivity).flutterEngine!!.dartExecutor
        // Count of callsToDart already printed, so each idle prints only the new ones.
        var printed = 0
        fun idle() {
            // Running the queued main-looper tasks delivers replies and the calls native code
            // makes to Dart.
            shadowOf(Looper.getMainLooper()).idle()
            dart.callsToDart.drop(printed).forEach { println("  native->dart: $it"); printed++ }
        }
        idle()
        // $STORAGE in a call: the OSS/S3 storage stand-in on this machine; $FILES: the app's files folder
        val storage = "http://127.0.0.1:" + com.galnetra.stubs.storage.StorageServer.start()
        // 3000 bytes of 0..255 repeating (each index cast to a byte), for calls that upload
        // $FILES/example.bin.
        File(app.filesDir, "example.bin").writeBytes(ByteArray(3000) { it.toByte() })
        // Placeholders are replaced before the blank-line and "#" checks.
        for (line in File(file).readLines().map { it.trim().replace("\$STORAGE", storage).replace("\$FILES", app.filesDir.path) }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println(line)
            // Splits into at most three parts and pads the result. "listen ch" gets empty JSON; a
            // lone word also gets an empty method.
            val (channel, method, json) = (line.split(Regex("\\s+"), 3) + listOf("", "")).take(3)
            // No JSON means null arguments.
            val args = if (json.isEmpty()) null else decode(JSONTokener(json).nextValue())
            if (channel == "listen") {
                dart.dartListen(method, args, object : EventChannel.EventSink {
                    override fun success(event: Any?) = println("  event $method: $event")
                    override fun error(code: String?, message: String?, details: Any?) =
                        println("  event $method: error $code $message $details")
                    override fun endOfStream() = println("  event $method: end")
                })
                idle()
                continue
            }
            val reply = dart.dartCall(channel, method, args)
            // Each call waits up to 3 s for its reply, idling every 50 ms. A reply still pending
            // is printed as it stands.
            val end = System.currentTimeMillis() + 3000
            idle()
            while (!reply.done && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
            println("  -> $reply")
        }
        // Lets late asynchronous work finish, so its last events and calls print.
        Thread.sleep(300)
        idle()
    }

    /** JSON as StandardMessageCodec would hand it over: HashMap, ArrayList, Int/Long, Double, Boolean, String. */
    private fun decode(v: Any?): Any? = when (v) {
        // JSONObject.NULL must map to null, or the codec would receive the sentinel object.
        JSONObject.NULL -> null
        is JSONObject -> HashMap<String, Any?>().apply { v.keys().forEach { put(it, decode(v.get(it))) } }
        is JSONArray -> ArrayList<Any?>().apply { for (i in 0 until v.length()) add(decode(v.get(i))) }
        else -> v
    }
}
