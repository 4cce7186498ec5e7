/*
 * Drives LivePushActivity against the pusher that pusherOf reads from its controller, calling the
 * pusher's listeners by hand and moving time by idling the main looper. The tests cover the
 * delayed push start and the bitrate and flow readout, play and pause, camera, flash, focus and
 * pinch zoom, state texts from network and error callbacks, pausing for a phone call, the ending
 * of PCM reader threads, two formatting helpers, reconnecting through the connectivity broadcast,
 * and a landscape configuration change. Each launch goes through openFromDart, so the page gets
 * the extras a Dart call produces.
 */
package com.galnetra.magic.live

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alivc.live.pusher.AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK
import com.alivc.live.pusher.AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT
import com.alivc.live.pusher.AlivcLivePushError
import com.alivc.live.pusher.AlivcLivePushStats.PUSHED
import com.galnetra.magic.live.utils.compressSize
import com.galnetra.magic.live.utils.getDuration
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LivePushActivityTest {
    @Before @After fun reset() = forgetPreferences()

    /**
     * Returns the controller rather than the activity, so tests can drive pause, resume, destroy
     * and configuration changes.
     */
    private fun launch(info: HashMap<String, Any?> = liveInfo()): ActivityController<LivePushActivity> =
        Robolectric.buildActivity(LivePushActivity::class.java, shadowOf(openFromDart(info)).nextStartedActivity).setup()

    /**
     * Reads the resource id the ImageView's drawable was created from, which tells which icon is
     * shown.
     */
    private fun Activity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun setNetwork(a: Activity, info: NetworkInfo?) = listOf<Context>(a, a.application).forEach {
        shadowOf(it.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
    }

    /**
     * Builds one MotionEvent with a pointer for each x: pointer i gets id i and x xs[i], all at y
     * 120, so the finger spread is just the difference in x.
     */
    private fun touch(v: View, action: Int, vararg xs: Float) {
        val props = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 120f } }
        val now = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    @Test fun pushStartsASecondAfterOpeningAndBitrateReportsShowRateFlowAndDuration() {
        val a = launch().get(); val p = pusherOf(a)
        // At 900 ms the pusher is not yet pushing and at 1000 ms it is, so the push starts one
        // second after setup.
        idle(900)
        assertNotEquals(PUSHED, p.getCurrentStatus())
        idle(100)
        assertEquals(PUSHED, p.getCurrentStatus())
        assertEquals("rtmp://127.0.0.1/live/42", p.pushUrl)
        assertTrue(ShadowLog.getLogsForTag("UMLogAnalytics---N  ").any { "live_enterLive" in it.msg && "42" in it.msg })
        // The first report shows 300kbps in red and a flow of 37.50KB, which is 300 / 8. The later
        // report at 600 brings the flow to 112.50KB, which is 37.50 + 600 / 8. So each report adds
        // bitrate / 8 KB, whatever time has passed between reports.
        p.infoListener!!.onAdjustBitRate(p, 300, 800)
        val started = SystemClock.elapsedRealtime()
        assertEquals(started, a.findViewById<Chronometer>(R.id.tv_duration).base) // the duration timer starts now
        val rate = a.findViewById<TextView>(R.id.tv_real_time_code_rate)
        assertEquals("300kbps", rate.text.toString())
        assertEquals(a.getColor(R.color.live_module_text_red), rate.currentTextColor)
        assertEquals(a.getString(R.string.live_module_total_flow) + "37.50KB", a.text(R.id.tv_flow))
        idle(3000)
        p.infoListener!!.onAdjustBitRate(p, 600, 800)
        assertEquals(Color.WHITE, rate.currentTextColor)
        assertEquals(a.getString(R.string.live_module_total_flow) + "112.50KB", a.text(R.id.tv_flow))
        // The later report leaves the chronometer base unchanged, so the duration timer starts
        // only once.
        assertEquals(started, a.findViewById<Chronometer>(R.id.tv_duration).base)
    }

    @Test fun playPauseTogglesPushingAndHintButWithoutNetworkOnlyToasts() {
        val a = launch().get(); val p = pusherOf(a); idle(1000)
        val play = a.findViewById<View>(R.id.iv_play_state)
        val hint = a.findViewById<View>(R.id.tv_pause_hint)
        play.performClick()
        assertNotEquals(PUSHED, p.getCurrentStatus())
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals(R.mipmap.icon_live_play, a.icon(R.id.iv_play_state))
        assertEquals(a.getString(R.string.live_module_live_pause), a.text(R.id.tv_live_state))
        play.performClick()
        assertEquals(PUSHED, p.getCurrentStatus())
        assertEquals(View.GONE, hint.visibility)
        assertEquals(R.mipmap.icon_live_pause, a.icon(R.id.iv_play_state))
        // Without network, pressing play leaves the push running and only shows a toast.
        setNetwork(a, null)
        play.performClick()
        assertEquals(PUSHED, p.getCurrentStatus())
        assertEquals(a.getString(R.string.live_module_network_exception_action_hint), ShadowToast.getTextOfLatestToast())
    }

    @Test fun cameraFlashAutoFocusTapFocusAndClampedPinchZoom() {
        val a = launch().get(); val p = pusherOf(a); idle(1000)
        val light = a.findViewById<View>(R.id.iv_light_switch)
        light.performClick()
        assertTrue(p.isFlashOn)
        assertEquals(R.mipmap.icon_light_open, a.icon(R.id.iv_light_switch))
        // Switching to the front camera turns the flash off and makes its button unclickable;
        // switching back makes it clickable again.
        a.findViewById<View>(R.id.iv_camera_switch).performClick(); idle()
        assertEquals(CAMERA_TYPE_FRONT, p.cameraType)
        assertFalse(p.isFlashOn)
        assertFalse(light.isClickable)
        a.findViewById<View>(R.id.iv_camera_switch).performClick(); idle()
        assertEquals(CAMERA_TYPE_BACK, p.cameraType)
        assertTrue(light.isClickable)
        val autoFocus = a.findViewById<View>(R.id.iv_auto_focus)
        autoFocus.performClick()
        assertFalse(p.isAutoFocus)
        assertEquals(R.mipmap.icon_focus_close, a.icon(R.id.iv_auto_focus))
        autoFocus.performClick()
        assertTrue(p.isAutoFocus)
        assertEquals(R.mipmap.icon_focus_open, a.icon(R.id.iv_auto_focus))

        val preview = a.findViewById<View>(R.id.sv_preview)
        val focusHint = a.findViewById<View>(R.id.iv_focus_hint)
        // The tap's focus point is x divided by the preview's measured width; with a 400 px wide
        // preview, x 100 would give 0.25. It is already set on DOWN and unchanged on UP.
        touch(preview, MotionEvent.ACTION_DOWN, 100f)
        assertEquals(View.VISIBLE, focusHint.visibility)
        assertEquals(100f / preview.measuredWidth, p.focusX, 0.001f)
        touch(preview, MotionEvent.ACTION_UP, 100f)
        assertEquals(100f / preview.measuredWidth, p.focusX, 0.001f)
        // The focus hint hides again within four seconds.
        idle(4000)
        assertEquals(View.GONE, focusHint.visibility)

        touch(preview, MotionEvent.ACTION_DOWN, 50f)
        // Second finger down: the pointer index 1 is packed into the action bits, with the spread
        // now 250 - 50 = 200.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50f, 250f)
        touch(preview, MotionEvent.ACTION_MOVE, 100f, 500f)             // the pinch begins
        repeat(10) { touch(preview, MotionEvent.ACTION_MOVE, 0f, 600f) }  // spreading fingers
        // Ten moves at a spread of 600 reach the upper limit, and three moves at 300 then bring
        // zoom down to 1, so zoom stays between 1 and maxZoom.
        assertEquals(p.maxZoom, p.zoom)
        repeat(3) { touch(preview, MotionEvent.ACTION_MOVE, 0f, 300f) }   // pinching in
        assertEquals(1, p.zoom)
        touch(preview, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f, 300f)
        touch(preview, MotionEvent.ACTION_UP, 100f)
    }

    @Test fun pusherStatesAreShown() {
        val c = launch(); val a = c.get(); val p = pusherOf(a); idle(1000)
        // The network listener is taken from the pusher and called directly to raise events as the
        // SDK would.
        val net = p.networkListener!!
        val error = a.findViewById<View>(R.id.fl_error_bg)
        net.onNetworkPoor(p)
        assertEquals(a.getString(R.string.live_module_live_network_weak), a.text(R.id.tv_live_state))
        // Connection lost shows the error layer and the play icon; a successful reconnect hides
        // the layer and brings back the pause icon and the live text.
        net.onConnectionLost(p)
        assertEquals(a.getString(R.string.live_module_live_network_disconnection), a.text(R.id.tv_live_state))
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(R.mipmap.icon_live_play, a.icon(R.id.iv_play_state))
        net.onReconnectFail(p)
        assertEquals(a.getString(R.string.live_module_live_network_reconnect_fail), a.text(R.id.tv_live_state))
        net.onReconnectSucceed(p)
        assertEquals(View.GONE, error.visibility)
        assertEquals(R.mipmap.icon_live_pause, a.icon(R.id.iv_play_state))
        assertEquals(a.getString(R.string.live_module_live), a.text(R.id.tv_live_state))
        // Pausing the activity shows the paused text, and resuming restores the live text.
        c.pause()
        assertEquals(a.getString(R.string.live_module_live_pause), a.text(R.id.tv_live_state))
        c.resume()
        assertEquals(a.getString(R.string.live_module_live), a.text(R.id.tv_live_state))
        p.errorListener!!.onSDKError(p, AlivcLivePushError(1, "encoder"))
        assertEquals(a.getString(R.string.live_module_sdk_exception), a.text(R.id.tv_live_state))
        // A system error shows the network-exception text, not the SDK-exception text.
        p.errorListener!!.onSystemError(p, AlivcLivePushError(2, "camera"))
        assertEquals(a.getString(R.string.live_module_network_exception), a.text(R.id.tv_live_state))
    }

    @Test fun ringingPhoneStopsPushingAndHangUpResumesUntilThePageCloses() {
        val c = launch(); val a = c.get(); val p = pusherOf(a); idle(1000)
        val phone = shadowOf(a.getSystemService(TelephonyManager::class.java))
        // A ringing call stops the push, and going back to idle resumes it.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING); idle()
        assertNotEquals(PUSHED, p.getCurrentStatus())
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE); idle()
        assertEquals(PUSHED, p.getCurrentStatus())
        c.pause().stop().destroy()
        // getListenersForFlags is private in Robolectric's telephony shadow, so it is reached by
        // reflection. After destroy, no PhoneStateChangedListenerHelper may remain registered for
        // call state.
        val listeners = phone.javaClass.getDeclaredMethod("getListenersForFlags", Int::class.java).apply { isAccessible = true }
        assertFalse((listeners.invoke(phone, PhoneStateListener.LISTEN_CALL_STATE) as Iterable<*>).any { it is PhoneStateChangedListenerHelper })
    }

    @Test fun pcmReaderThreadsEnd() {
        launch().get().findViewById<View>(R.id.iv_play_state).also { idle(1000) }.performClick()
        // Pressing play after the push has started pauses it; the reader threads named with this
        // prefix must then exit, which is polled within idleUntil's bounded tries.
        assertTrue(idleUntil { Thread.getAllStackTraces().keys.none { it.name.startsWith("LivePushController-readPCM") } })
    }

    /**
     * 3,605,000 ms is 1 h 0 min 5 s, and the minutes keep two digits after the hour: "1:00:05".
     */
    @Test fun durationKeepsMinutesAfterHours() = assertEquals("1:00:05", 3_605_000L.getDuration())

    @Test fun compressSizeStopsAtQualityZero() {
        val r = java.util.Random(1)
        // Random pixels compress poorly; with 0 as the second argument the call must still return,
        // and it keeps the 400 px width.
        val b = Bitmap.createBitmap(IntArray(400 * 400) { r.nextInt() }, 400, 400, Bitmap.Config.ARGB_8888)
        assertEquals(400, compressSize(b, 0).width)
    }

    @Test fun regainedConnectionReconnectsThePusherThroughTheReceiver() {
        val a = launch().get(); val p = pusherOf(a); idle(1000)
        // The connected network info is saved so it can be restored after the outage.
        val connected = a.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        p.networkListener!!.onConnectionLost(p)
        setNetwork(a, null)
        // A connectivity broadcast without network leaves the error layer shown; restoring the
        // network and broadcasting again reconnects and hides it.
        a.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)); idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.fl_error_bg).visibility)
        setNetwork(a, connected)
        a.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)); idle()
        assertEquals(View.GONE, a.findViewById<View>(R.id.fl_error_bg).visibility)
        assertEquals(R.mipmap.icon_live_pause, a.icon(R.id.iv_play_state))
        assertEquals(PUSHED, p.getCurrentStatus())
    }

    /**
     * 360 x 800 dp at xxhdpi's factor of 3 gives the upright 1080 x 2400 px window used below.
     */
    @Config(qualifiers = "w360dp-h800dp-port-xxhdpi")
    @Test fun turningToLandscapeKeepsTheActivityPushAndInsetControls() {
        val c = launch(liveInfo(showType = "16:9"))
        val a = c.get(); val p = pusherOf(a); idle(1000)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        // The same instance after the configuration change shows the page handles the change
        // itself instead of being recreated, and the push keeps its URL.
        RuntimeEnvironment.setQualifiers("+land")
        c.configurationChange(); idle()
        assertSame(a, c.get())
        assertEquals(PUSHED, p.getCurrentStatus())
        assertEquals("rtmp://127.0.0.1/live/42", p.pushUrl)
        c.pause(); c.resume()
        // letterbox inset of the upright 1080x2400 window, (2400 - 1920) / 2, plus the layout's dp
        fun start(id: Int) = (a.findViewById<View>(id).layoutParams as ConstraintLayout.LayoutParams).marginStart
        // 90 px and 30 px are 30 dp and 10 dp at the factor of 3.
        assertEquals(240 + 90, start(R.id.iv_light_switch))
        assertEquals(240 + 30, start(R.id.rl_top_bar))
    }
}
