/*
 * Tests the live page's requests to Dart: LivePushActivity sends "request" calls on the transfer
 * channel and waits for a matching "response", which answerRequest supplies in Dart's place. The
 * tests cover the periodic push-url check that can force the page closed, the close dialog's
 * cancel and confirm paths through stopLive or stopMeet, the shortcut taken without network, and
 * showing a dismissed dialog again. Every launch goes through openFromDart, so main holds the
 * Flutter engine whose executor records each call to Dart. Preferences are dropped before and
 * after each test.
 */
package com.galnetra.magic.live

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.alivc.live.pusher.AlivcLivePushStats.PUSHED
import com.galnetra.magic.app.MainActivity
import com.galnetra.magic.live.dialogs.LiveCloseDialog
import com.galnetra.magic.live.preferences.PreferencesHelper
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LiveFlutterRequestTest {
    private lateinit var main: MainActivity

    @Before @After fun reset() = forgetPreferences()

    /**
     * Builds the live page from the intent that MainActivity started for the Dart call, so its
     * extras are what that call produced. It also sets main, whose engine later answerRequest
     * calls need.
     */
    private fun launch(info: HashMap<String, Any?> = liveInfo()): LivePushActivity {
        main = openFromDart(info)
        return Robolectric.buildActivity(LivePushActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * The close dialog is looked up by its fragment tag and is null while it is not shown; click
     * presses a button inside it and then idles.
     */
    private fun LivePushActivity.closeDialog() = supportFragmentManager.findFragmentByTag("liveClose") as DialogFragment?
    private fun LivePushActivity.click(id: Int) { closeDialog()!!.requireView().findViewById<View>(id).performClick(); idle() }
    /**
     * Counts analytics log lines that mention both live_stopLive and the action, so each dialog
     * choice can be checked to report exactly once.
     */
    private fun stats(action: String) = ShadowLog.getLogsForTag("UMLogAnalytics---N  ").count { "live_stopLive" in it.msg && action in it.msg }

    @Test fun everyFiveSecondsTheUrlStateIsCheckedAndAFinishedOrDeletedLiveIsForcedClosed() {
        // Launches the page, lets five seconds of looper time pass so the periodic check fires,
        // answers it, and checks that it carried jobId 42 from liveInfo. The result of idleUntil
        // is ignored, so when no dialog appears this just waits out its bounded number of tries.
        fun checked(answer: String): LivePushActivity {
            val a = launch(); idle(5000)
            val args = main.flutterEngine!!.dartExecutor.answerRequest("checkPushUrlState", answer)
            assertEquals("42", args["jobId"].toString())
            idleUntil { a.closeDialog() != null }
            return a
        }
        // A FINISH status shows the force-close message with no cancel button, and the pusher is
        // already stopped before the user confirms.
        val finished = checked("""{"success":true,"msg":"","data":{"jobId":"42","status":"FINISH","jobTag":"live",
            "jobDetails":{"pushUrl":"rtmp://127.0.0.1/live/42","showType":"9:16"}}}""")
        val view = finished.closeDialog()!!.requireView()
        assertEquals(finished.getString(R.string.live_module_force_close_msg), view.findViewById<TextView>(R.id.tv_message).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_cancel).visibility)
        assertNotEquals(PUSHED, pusherOf(finished).getCurrentStatus())
        finished.click(R.id.tv_ok)   // a forced close finishes at once
        assertTrue(finished.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(finished).resultCode)

        // An answer with success false shows the force-delete message instead.
        val deleted = checked("""{"success":false,"msg":"job deleted"}""")
        assertEquals(deleted.getString(R.string.live_module_force_delete_msg),
            deleted.closeDialog()!!.requireView().findViewById<TextView>(R.id.tv_message).text.toString())

        // An empty answer shows no dialog and leaves the page pushing.
        val timeout = checked("")
        assertNull(timeout.closeDialog())
        assertEquals(PUSHED, pusherOf(timeout).getCurrentStatus())
    }

    @Test fun closeCancelKeepsTheLiveAndConfirmStopsItThroughFlutter() {
        // One second of looper time lets the push start before the close dialog is opened.
        val a = launch(); idle(1000)
        a.findViewById<View>(R.id.tv_close).performClick(); idle()
        a.click(R.id.tv_cancel)
        assertFalse(a.isFinishing)
        assertEquals(1, stats("cancel"))
        // After cancel, the back key opens the same close dialog a second time.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); idle()
        a.click(R.id.tv_ok)
        assertEquals(1, stats("confirm"))
        // Confirm only sends stopLive; the page finishes, sets RESULT_OK and clears the stored job
        // to -1 only after Dart answers with success.
        val args = main.flutterEngine!!.dartExecutor.answerRequest("stopLive", """{"success":true,"msg":"","data":true}""")
        assertEquals("42", args["jobId"].toString())
        assertTrue(idleUntil { a.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertNotEquals(PUSHED, pusherOf(a).getCurrentStatus())
        assertEquals(-1L, PreferencesHelper.getJobId(a))
    }

    @Test fun meetModeConfirmSendsStopMeetAndWithoutNetworkCloseFinishesAtOnce() {
        // With jobTag "meeting" the confirm sends stopMeet instead of stopLive.
        val meet = launch(liveInfo(jobTag = "meeting")); idle(1000)
        meet.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); idle()
        meet.click(R.id.tv_ok)
        main.flutterEngine!!.dartExecutor.answerRequest("stopMeet", """{"success":true,"msg":"","data":true}""")
        assertTrue(idleUntil { meet.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(meet).resultCode)

        val a = launch(); idle(1000)
        // The active network is cleared on both the activity's and the application's connectivity
        // service, so a check through either context sees no network.
        listOf<Context>(a, a.application).forEach { shadowOf(it.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null) }
        a.findViewById<View>(R.id.tv_close).performClick(); idle()
        a.click(R.id.tv_ok)
        assertTrue(a.isFinishing)
        // Without network the confirm finishes the page at once, and no call to Dart names
        // stopLive.
        assertTrue(main.flutterEngine!!.dartExecutor.callsToDart.none { (it.arguments as? Map<*, *>)?.get("method") == "stopLive" })
    }

    @Test fun aDismissedCloseDialogShowsAgain() {
        // The same dialog instance is shown, dismissed and shown again; the second show must
        // actually display it.
        val a = launch(); val d = LiveCloseDialog()
        d.show(a.supportFragmentManager); idle(); d.dismiss(); idle()
        d.show(a.supportFragmentManager); idle()
        assertTrue(d.dialog!!.isShowing)
    }
}
