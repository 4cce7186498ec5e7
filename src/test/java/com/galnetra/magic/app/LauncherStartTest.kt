/*
 * Resolves the launcher entry point from the manifest and starts it. It then sends one inexpensive
 * call to each plugin channel the app registers and checks the printed reply against an expected
 * pattern. Replies can arrive after the call returns, so each is polled for up to five seconds
 * while the main looper is drained.
 */
package com.galnetra.magic.app

import android.content.Intent
import android.os.Looper
import io.sentry.core.Sentry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherStartTest {
    @Before fun setUp() = resetPushStatics()
    @After fun tearDown() = Sentry.close() // privacy_agreement starts it

    @Test
    fun appStartsFromLauncherAndEveryPluginChannelAnswers() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's application class must be in use, not a plain Application.
        assertTrue(app is MainApplication)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // resolveActivity goes through the manifest, so this fails if the launcher filter is
        // missing or points elsewhere.
        val info = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, info.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher.setClassName(app, info.name))
            .setup().get()
        val dart = activity.flutterEngine!!.dartExecutor

        // one cheap call per plugin channel, and the reply Dart should see
        val calls = listOf(
            Triple("mix.galnetra.com/share", "isInstall", mapOf("platform" to "SharePlatformWeChat")) to "success false",
            Triple("mix.galnetra.com/Oss", "init", mapOf("id" to "t1", "accessKeyId" to "ak", "accessKeySecret" to "sk",
                "endPoint" to "http://127.0.0.1:9")) to "success true",
            Triple("mix.galnetra.com/analytics", "recordProfileSignedIn", mapOf("uid" to "")) to "error -1 uid must not empty",
            Triple("com.galnetra.magic/flutter_mgc_util", "flutterLog", mapOf("levle" to "info", "msg" to "hi")) to "success true",
            Triple("com.galnetra.magic/rtc", "isInCall", null) to "success null",
            Triple("com.galnetra.magic/native_push", "getDeviceId", null) to "success [0-9a-f]{32}",
            Triple("com.galnetra.rongmei/configChannel", "privacy_agreement", null) to "success null",
            Triple("network.galnetra.com/transfer", "response", mapOf("id" to "none", "result" to "")) to "success null",
        )
        for ((call, expected) in calls) {
            val reply = dart.dartCall(call.first, call.second, call.third)
            val end = System.currentTimeMillis() + 5000
            // Each round drains the main looper and then waits up to 20 ms on the reply; the loop
            // ends when the reply is done or the deadline passes.
            while (!reply.done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                reply.await(20)
            }
            // Regex.matches needs the whole printed reply to match, e.g. "success " followed by
            // exactly 32 lowercase hex digits for getDeviceId; on failure, the message names the
            // channel, method and reply.
            assertTrue("${call.first} ${call.second}: $reply", Regex(expected).matches(reply.toString()))
        }
    }
}
