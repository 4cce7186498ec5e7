/*
 * Drives the analytics plugin through its Flutter method channel inside a Robolectric-built
 * MainActivity and checks what reaches the Umeng SDK. Two shadows replace the SDK's static calls.
 * One appends a readable line per call to a shared list. The other answers the device id from the
 * package name, so no server is contacted. Each test sends a call with dart(), then compares the
 * reply and the recorded lines.
 */
package com.galnetra.analytics.flutter

import android.content.Context
import android.os.Looper
import com.galnetra.magic.app.MainActivity
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.engine.dart.DartReply
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Records what the plugin hands the Umeng analytics SDK. */
@Implements(MobclickAgent::class)
class RecordingMobclickAgent {
    companion object {
        /**
         * The list lives in the companion and so outlives each test; setUp clears it before the
         * activity is built.
         */
        val calls = mutableListOf<String>()
        @JvmStatic @Implementation fun onProfileSignIn(uid: String) { calls += "signIn $uid" }
        @JvmStatic @Implementation fun onProfileSignOff() { calls += "signOff" }
        @JvmStatic @Implementation fun onEventObject(context: Context, id: String, map: Map<String, Any>) { calls += "event $id $map" }
        @JvmStatic @Implementation fun onPageStart(page: String) { calls += "pageStart $page" }
        @JvmStatic @Implementation fun onPageEnd(page: String) { calls += "pageEnd $page" }
    }
}

/** The device id Umeng's servers would have handed this install (none are reached in tests). */
@Implements(UMConfigure::class)
class IssuedUmid {
    companion object {
        /**
         * For this app's package the answer is "umid-com.galnetra.magic.app", the value
         * getUUIDAnswersUmid expects.
         */
        @JvmStatic @Implementation fun getUMIDString(context: Context) = "umid-" + context.packageName
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMobclickAgent::class, IssuedUmid::class])
class AnalyticsFlutterPluginTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        RecordingMobclickAgent.calls.clear()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Idling the main looper delivers the plugin's reply; without it the DartReply would not hold
     * a value yet.
     */
    private fun dart(method: String, args: Any? = null): DartReply =
        activity.flutterEngine!!.dartExecutor.dartCall(AnalyticsFlutterPlugin.CHANNEL_NAME, method, args).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun initStartsUmeng() {
        assertEquals("ok", dart("init", hashMapOf("umAppKey" to "5f0000000000000000000001")).value)
        assertEquals(true, UMConfigure.getInitStatus())
    }

    @Test
    fun getUUIDAnswersUmid() {
        assertEquals("umid-com.galnetra.magic.app", dart("getUUID").value)
    }

    @Test
    fun profileSignInAndOffAreRecorded() {
        assertEquals("ok", dart("recordProfileSignedIn", hashMapOf("uid" to "u1")).value)
        assertEquals("ok", dart("recordProfileSignedOff", hashMapOf("uid" to "u1")).value)
        assertEquals(listOf("signIn u1", "signOff"), RecordingMobclickAgent.calls)
    }

    @Test
    fun recordEventNamesItCategoryAction() {
        // The event id is category and action joined by an underscore, "live" + "click" →
        // "live_click". Only the remaining property, room=7, is passed as the map, and the key "k"
        // does not appear in the recorded call.
        val props = hashMapOf("category" to "live", "action" to "click", "room" to "7")
        assertEquals("ok", dart("recordEvent", hashMapOf("key" to "k", "properties" to props)).value)
        assertEquals(listOf("event live_click {room=7}"), RecordingMobclickAgent.calls)
    }

    @Test
    fun pageStartAndStopAreRecorded() {
        assertEquals("ok", dart("recordPageStart", hashMapOf("pageName" to "home")).value)
        // The duration 1500 is not recorded; only the page name reaches onPageEnd.
        assertEquals("ok", dart("recordPageStop", hashMapOf("pageName" to "home", "duration" to 1500)).value)
        assertEquals(listOf("pageStart home", "pageEnd home"), RecordingMobclickAgent.calls)
    }

    @Test
    fun emptyUidKeyOrPageNameAnswerMinusOne() {
        // Each method is paired with the argument it requires, and every one is sent with that
        // argument empty.
        for ((method, arg) in listOf("recordProfileSignedIn" to "uid", "recordProfileSignedOff" to "uid", "recordEvent" to "key",
                "recordPageStart" to "pageName", "recordPageStop" to "pageName")) {
            // The method name is the failure message, so a failing case names itself;
            // LauncherStartTest shows the same rejection printed as "error -1 uid must not empty".
            assertEquals(method, AnalyticsFlutterPlugin.ERROR_ARGUMENT_FAILING, dart(method, hashMapOf(arg to "")).errorCode)
        }
        // No rejected call may reach the SDK.
        assertEquals(emptyList<String>(), RecordingMobclickAgent.calls)
    }
}
