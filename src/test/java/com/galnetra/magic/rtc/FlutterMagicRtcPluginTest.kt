/*
 * Drives the RTC plugin's method channel the way Dart would and checks both the engine state and
 * the events the plugin sends back on the rtc_recall channel. AliRtcEngine.getInstance(activity,
 * "") reads the engine the plugin currently holds; tearDown destroys it after each test.
 * AliRtcRemoteSide raises events from other users for a named channel, and the plugin forwards
 * them to Dart. The tests cover engine creation and phone-call events, joining, leaving and
 * releasing, a release that overlaps a new createEngine, local preview and media settings, remote
 * subscription and preview views, and event forwarding.
 */
package com.galnetra.magic.rtc

import android.content.Context
import android.os.Looper
import android.telephony.TelephonyManager
import com.alivc.rtc.AliRtcEngine
import com.alivc.rtc.AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackMic
import com.alivc.rtc.AliRtcEngine.AliRtcNetworkQuality
import com.alivc.rtc.AliRtcEngine.AliRtcUserOfflineReason
import com.alivc.rtc.AliRtcEngine.AliRtcVideoTrack.*
import com.alivc.rtc.AliRtcRemoteSide
import com.galnetra.magic.app.MainActivity
import io.flutter.embedding.engine.dart.DartReply
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterMagicRtcPluginTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, so it always reads the current activity's engine executor.
     */
    private val dart get() = activity.flutterEngine!!.dartExecutor

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Destroys whichever engine the plugin holds, so the next test starts without one.
     */
    @After
    fun tearDown() = AliRtcEngine.getInstance(activity, "").destroy()

    /**
     * Builds the argument map from the pairs and idles the main looper, so any events the call
     * posts have reached Dart before the caller reads them.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>): DartReply =
        dart.dartCall("com.galnetra.magic/rtc", method, hashMapOf(*args)).also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Returns the events sent to Dart, in order, as method name paired with arguments.
     */
    private fun recalls() = dart.callsToDart.filter { it.channel == "com.galnetra.magic/rtc_recall" }.map { it.method to it.arguments }

    private fun engine() = AliRtcEngine.getInstance(activity, "")

    /**
     * Creates a rtc_surface_view platform view through the registry, passing the userId when one
     * is given; tests then check that the engine received this same view.
     */
    private fun view(id: Int, userId: String?) = activity.flutterEngine!!.platformViewsController.registry
        .create(activity, "rtc_surface_view", id, userId?.let { hashMapOf("userId" to it) })!!.view

    private fun join(channel: String, userId: String?) =
        call("joinChannel", "appid" to "app", "nonce" to "n", "gslb" to "https://127.0.0.1:1", "timestamp" to 1,
            "token" to "t", "conferenceId" to channel, "userId" to userId, "userName" to "me")

    @Test
    fun createEngineAndPhoneCallStates() {
        assertEquals("success", call("createEngine").status)
        val first = engine()
        // createEngine sets h5 compatible mode 1 and switches off USB detection in the engine's
        // extras JSON.
        assertEquals(1, first.h5CompatibleMode)
        assertFalse(JSONObject(first.extras).getBoolean("enable_android_usb_detect"))
        // a second createEngine replaces the engine and does not listen to the phone twice
        call("createEngine")
        assertNotSame(first, engine())
        val phone = shadowOf(activity.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // Ringing, off-hook and idle arrive as 1, 2 and 3, so idle is reported as 3. A single
        // leading 3 from the idle phone, with one event for each change, shows one listener
        // despite two createEngine calls.
        assertEquals(listOf(3, 1, 2, 3).map { "telephoneCall" to mapOf("callState" to it) }, recalls())
    }

    @Test
    fun joinLeaveAndRelease() {
        call("createEngine")
        join("room-j", null)
        // drop(1) skips the idle phone event that createEngine brings. A join with a null userId
        // sends joinChannelFailed and leaves the engine out of the call.
        assertEquals(listOf("joinChannelFailed" to mapOf("channel" to "room-j")), recalls().drop(1))
        assertEquals(false, call("isInCall").value)
        join("room-j", "me")
        assertEquals("joinChannelSuccess" to mapOf("channel" to "room-j"), recalls().last())
        assertEquals(true, call("isInCall").value)
        call("leaveChannel")
        assertEquals(false, call("isInCall").value)
        // releaseEngine answers success before the release finishes, so the loop polls for up to
        // five seconds until isInCall answers null. After release, isInCall and onlineRemoteUsers
        // both answer null.
        assertEquals("success", call("releaseEngine").status)
        val end = System.currentTimeMillis() + 5000
        while (call("isInCall").value != null && System.currentTimeMillis() < end) Thread.sleep(10)
        assertNull(call("isInCall").value)
        assertNull(call("onlineRemoteUsers").value)
    }

    @Test
    fun createEngineRightAfterReleaseKeepsTheNewEngine() {
        call("createEngine")
        join("room-r", "me")
        val old = engine()
        val held = java.util.concurrent.CountDownLatch(1)
        // holds the far side so the release thread waits inside destroy
        val hold = Thread { synchronized(AliRtcRemoteSide::class.java) { held.countDown(); Thread.sleep(300) } }.apply { start() }
        // Continues only once the holder thread owns the AliRtcRemoteSide class lock.
        held.await()
        call("releaseEngine")
        // Once the old engine has left the call, the release is under way; createEngine then runs
        // while the release thread is still blocked.
        while (old.isInCall) Thread.sleep(1)
        call("createEngine")
        // After the holder lets go and the release thread finishes, isInCall answers false rather
        // than null, so the late release did not clear the new engine.
        hold.join(); Thread.sleep(200)
        assertEquals(false, call("isInCall").value)
    }

    @Test
    fun localPreviewAndMediaSettings() {
        call("createEngine")
        val local = view(1, null)
        call("startLocalPreview")
        // The preview binds view 1 to the camera track, and the encoder width is set to 1024.
        assertSame(local, engine().getLocalViewConfig(AliRtcVideoTrackCamera).view)
        assertEquals(1024, engine().videoEncoderConfiguration.dimensions.width)
        assertTrue(engine().isPreviewing)
        call("stopLocalPreview")
        assertFalse(engine().isPreviewing)

        call("setCameraAutoFocusFaceModeEnabled", "enable" to true)
        assertTrue(engine().isCameraAutoFocusFaceModeEnabled)
        call("publishLocalVideoStream", "enable" to false)
        assertFalse(engine().isLocalVideoStreamPublished)
        // With no "enable" argument, publishLocalVideoStream publishes.
        call("publishLocalVideoStream")
        assertTrue(engine().isLocalVideoStreamPublished)
        call("muteLocalMic", "mute" to true)
        assertTrue(engine().isLocalMicMuted)
        // The double levels reach the beauty config as floats.
        call("setBeautyEffect", "effectEnable" to true, "whiteningLevel" to 0.5, "smoothnessLevel" to 0.25)
        assertTrue(engine().isBeautyEffectEnabled)
        assertEquals(0.5f, engine().beautyConfig.whiteningLevel)
        assertEquals(0.25f, engine().beautyConfig.smoothnessLevel)
        call("switchCamera")
        // switchCamera leaves the front camera, so the engine starts with the front camera.
        assertFalse(engine().isFrontCamera)
    }

    @Test
    fun remoteUsersSubscribeAndPreview() {
        call("createEngine")
        join("room-p", "me")
        AliRtcRemoteSide.online("room-p", "ann", AliRtcAudioTrackMic, AliRtcVideoTrackCamera)
        AliRtcRemoteSide.online("room-p", "bob", AliRtcAudioTrackMic, AliRtcVideoTrackBoth)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(
            "remoteUserOnline" to mapOf("userId" to "ann", "videoTrack" to 1, "audioTrack" to 1),
            "remoteUserOnline" to mapOf("userId" to "bob", "videoTrack" to 3, "audioTrack" to 1)), recalls().drop(2))
        // The camera track is 1, both tracks are 3, and the mic is 1. drop(2) skips the phone
        // event and joinChannelSuccess.
        assertEquals(listOf("ann", "bob"), call("onlineRemoteUsers").value)

        // Only ann is subscribed, to audio and camera; bob stays unsubscribed.
        call("subscribeRemoteUser", "userId" to "ann")
        assertTrue(engine().isRemoteAudioSubscribed("ann"))
        assertTrue(engine().isRemoteVideoSubscribed("ann", AliRtcVideoTrackCamera))
        assertFalse(engine().isRemoteVideoSubscribed("bob", AliRtcVideoTrackCamera))

        val annView = view(2, "ann")
        val bobView = view(3, "bob")
        // Video track 1 binds only the camera canvas; track 3 binds the same view to both the
        // camera and screen canvases.
        call("startRemotePreview", "userId" to "ann", "videoTrack" to 1, "audioTrack" to 1)
        call("startRemotePreview", "userId" to "bob", "videoTrack" to 3)
        assertSame(annView, engine().getUserInfo("ann").cameraCanvas.view)
        assertNull(engine().getUserInfo("ann").screenCanvas)
        assertSame(bobView, engine().getUserInfo("bob").cameraCanvas.view)
        assertSame(bobView, engine().getUserInfo("bob").screenCanvas.view)

        // only the subscribed, bound track draws a frame
        AliRtcRemoteSide.firstFrame("room-p", "bob", AliRtcVideoTrackCamera, 640, 480)
        AliRtcRemoteSide.firstFrame("room-p", "ann", AliRtcVideoTrackCamera, 640, 480)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("onFirstRemoteFrameDrawn" to mapOf("userId" to "ann"), recalls().last())
        // Five events: the phone event, the join, two onlines and ann's frame. Bob's frame sends
        // nothing because bob is not subscribed.
        assertEquals(5, recalls().size)
    }

    @Test
    fun remoteEventsReachDart() {
        call("createEngine")
        // Ann comes online before the join and is reported right after joinChannelSuccess.
        AliRtcRemoteSide.online("room-e", "ann", AliRtcAudioTrackMic, AliRtcVideoTrackCamera)
        join("room-e", "me")
        AliRtcRemoteSide.changeTracks("room-e", "ann", AliRtcAudioTrackMic, AliRtcVideoTrackBoth)
        // Good quality maps to 1 and Poor to 2, a dropped user goes offline with reason 1, and bye
        // passes its reason 2 through.
        AliRtcRemoteSide.networkQuality("room-e", "ann", AliRtcNetworkQuality.AliRtcNetworkGood, AliRtcNetworkQuality.AliRtcNetworkPoor)
        AliRtcRemoteSide.offline("room-e", "ann", AliRtcUserOfflineReason.AliRtcUserOfflineDropped)
        AliRtcRemoteSide.online("room-e", "ann", AliRtcAudioTrackMic, AliRtcVideoTrackCamera)
        AliRtcRemoteSide.connectionLost("room-e")
        AliRtcRemoteSide.connectionRecovered("room-e")
        AliRtcRemoteSide.bye("room-e", 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(
            "joinChannelSuccess" to mapOf("channel" to "room-e"),
            "remoteUserOnline" to mapOf("userId" to "ann", "videoTrack" to 1, "audioTrack" to 1),
            "remoteUserTrackChange" to mapOf("userId" to "ann", "videoTrack" to 3, "audioTrack" to 1),
            "networkQualityChange" to mapOf("userId" to "ann", "upQuality" to 1, "downQuality" to 2),
            "remoteUserOffline" to mapOf("userId" to "ann", "offLineReason" to 1),
            "remoteUserOnline" to mapOf("userId" to "ann", "videoTrack" to 1, "audioTrack" to 1),
            "onConnectionLost" to null, "onConnectionRecovery" to null,
            "bye" to mapOf("reason" to 2)), recalls().drop(1))
        // After bye the engine is no longer in the call.
        assertEquals(false, call("isInCall").value)
    }
}
