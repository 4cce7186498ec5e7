/*
 * Checks how Dart's pushToNativePage opens the live page and how a job left unfinished is offered
 * for resuming. The first test maps liveInfo variants to the intent MainActivity starts: showType
 * "16:9" sets KEY_ORIENTATION false and the page then asks for landscape, an empty showType sets
 * it true, and jobTag "Meeting" sets the meet flag. The second test stores job 77 before
 * MainActivity starts, answers the checkPushUrlState request that follows, and uses the
 * ResumeLiveDialog: OK reopens the page from the answer's jobDetails, and cancel forgets the job.
 */
package com.galnetra.magic.live

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import com.galnetra.magic.app.MainActivity
import com.galnetra.magic.live.dialogs.ResumeLiveDialog
import com.galnetra.magic.live.preferences.PreferencesHelper
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveOpenAndResumeTest {
    @Before @After fun reset() = forgetPreferences()

    @Test fun pushToNativePageOpensPortraitLandscapeOrMeetingAndIncompleteArgsOnlyToast() {
        // Returns the next activity intent MainActivity started, or null when the Dart call
        // started none.
        fun started(info: HashMap<String, Any?>): Intent? = shadowOf(openFromDart(info)).nextStartedActivity
        val meeting = started(liveInfo(showType = "16:9", jobTag = "Meeting"))!!
        assertEquals(LivePushActivity::class.java.name, meeting.component!!.className)
        assertFalse(meeting.getBooleanExtra(KEY_ORIENTATION, true))
        assertTrue(meeting.getBooleanExtra(KEY_MEET_FLAG, false))
        assertEquals("rtmp://127.0.0.1/live/42", meeting.getStringExtra(KEY_PUSH_URL))
        // The jobId given as the Int 42 arrives as a Long extra.
        assertEquals(42L, meeting.getLongExtra(KEY_ID, -1))
        val portrait = started(liveInfo(showType = ""))!!
        assertTrue(portrait.getBooleanExtra(KEY_ORIENTATION, false))
        assertFalse(portrait.getBooleanExtra(KEY_MEET_FLAG, true))
        // A null pushUrl starts nothing; only a toast is shown.
        assertNull(started(liveInfo(pushUrl = null)))
        assertEquals("直播参数不完整", ShadowToast.getTextOfLatestToast())
        // the opened page asks for landscape and saves the job as the unfinished live
        val live = Robolectric.buildActivity(LivePushActivity::class.java, meeting).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.requestedOrientation)
        assertNotNull(live.findViewById<View>(R.id.rl_top_bar))
        // Opening the page stores its job id, which is what the resume test below relies on when
        // MainActivity starts.
        assertEquals(42L, PreferencesHelper.getJobId(live))
    }

    @Test fun startWithUnfinishedJobOffersResumeOkReopensCancelForgets() {
        val app = RuntimeEnvironment.getApplication()
        val answer = """{"success":true,"msg":"","data":{"jobId":"77","status":"live","jobTag":"meeting",
            "jobDetails":{"pushUrl":"rtmp://127.0.0.1/live/77","showType":"16:9"}}}"""
        fun start(): Pair<MainActivity, ResumeLiveDialog> {
            // The latest dialog is remembered first, so the wait below only accepts a newly shown
            // one; otherwise the second start would match the dialog left by the first.
            val before = ShadowDialog.getLatestDialog()
            PreferencesHelper.saveJobId(77, app)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val args = main.flutterEngine!!.dartExecutor.answerRequest("checkPushUrlState", answer)
            assertEquals("77", args["jobId"].toString())
            assertTrue(idleUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } })
            return main to ShadowDialog.getLatestDialog() as ResumeLiveDialog
        }
        val (main, dialog) = start()
        dialog.findViewById<View>(R.id.tv_ok).performClick()
        val reopen = shadowOf(main).nextStartedActivity
        assertEquals(LivePushActivity::class.java.name, reopen.component!!.className)
        assertEquals("rtmp://127.0.0.1/live/77", reopen.getStringExtra(KEY_PUSH_URL))
        // The reopen intent follows the answer's jobDetails: showType 16:9 gives KEY_ORIENTATION
        // false, and jobTag "meeting" in lower case also sets the meet flag.
        assertFalse(reopen.getBooleanExtra(KEY_ORIENTATION, true))
        assertTrue(reopen.getBooleanExtra(KEY_MEET_FLAG, false))
        assertEquals(77L, reopen.getLongExtra(KEY_ID, -1))

        val (main2, dialog2) = start()
        dialog2.findViewById<View>(R.id.tv_cancel).performClick()
        assertNull(shadowOf(main2).nextStartedActivity)
        // Cancel starts nothing and removes the stored job, so getJobId reads -1.
        assertEquals(-1L, PreferencesHelper.getJobId(app))
    }
}
