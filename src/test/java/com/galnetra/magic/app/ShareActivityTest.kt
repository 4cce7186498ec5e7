/*
 * Hands files to ShareActivity as share or view intents. It checks that each file is copied into
 * cacheDir/file_picker and that MainActivity opens on the upload page with the copy's path in the
 * link. Each case polls for up to five seconds, draining the main looper, until the activity
 * finishes.
 */
package com.galnetra.magic.app

import android.content.Intent
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    @Test
    fun sharedOrViewedFileIsCopiedAndOpensTheUploadPage() {
        val context = RuntimeEnvironment.getApplication()
        for (action in listOf(Intent.ACTION_SEND, Intent.ACTION_VIEW)) {
            // The name comes from the last part of the action: "notes-SEND.txt" and
            // "notes-VIEW.txt".
            val name = "notes-${action.substringAfterLast('.')}.txt"
            val source = File(context.filesDir, name).apply { writeText("hello $action") }
            // This authority must belong to a FileProvider the app declares, or getUriForFile
            // throws.
            val uri = FileProvider.getUriForFile(context, "com.alvarex.shareflutter.fileprovider", source)
            // SEND passes the file as EXTRA_STREAM, while VIEW passes it as the intent's data.
            val intent = if (action == Intent.ACTION_SEND) {
                Intent(action).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)
            } else {
                Intent(action, uri)
            }
            val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
            val deadline = System.currentTimeMillis() + 5000
            while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
                Thread.sleep(10)
                ShadowLooper.idleMainLooper()
            }
            val copy = File(context.cacheDir, "file_picker/$name")
            // The copy keeps the source's name and content.
            assertEquals("hello $action", copy.readText())
            val shadow = shadowOf(activity)
            // The page link carries the copy's absolute path as its file parameter.
            assertEquals("wisdomrongmei://route/materialUploadLocallySharedPage?file=${copy.absolutePath}",
                shadow.nextStartedActivity.dataString)
            assertEquals(MainActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        }
    }

    private val context get() = RuntimeEnvironment.getApplication()

    /** Shares a file named [name] holding [text] and waits (5 s at most) for the activity to finish. */
    private fun share(name: String?, text: String = ""): ShareActivity {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        // A null name leaves the share without EXTRA_STREAM.
        if (name != null) {
            val source = File(context.filesDir, name).apply { writeText(text) }
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.alvarex.shareflutter.fileprovider", source))
        }
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 5000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        return activity
    }

    @Test
    fun aLaterShareUnderTheSameNameCopiesTheNewContent() {
        share("report.txt", "first")
        share("report.txt", "second")
        // A copy already under that name is replaced by the newer content.
        assertEquals("second", File(context.cacheDir, "file_picker/report.txt").readText())
    }

    @Test
    fun theLinkCarriesTheWholePathOfANameWithReservedCharacters() {
        val link = shadowOf(share("a #1 & 50%.txt")).nextStartedActivity.data!!
        // getQueryParameter decodes, so getting the whole path back shows that '#', '&' and '%'
        // were encoded in the link; an unencoded '#' would end the query there.
        assertEquals(File(context.cacheDir, "file_picker/a #1 & 50%.txt").absolutePath, link.getQueryParameter("file"))
    }

    @Test
    fun aShareWithoutAStreamFinishesAndOpensNothing() {
        val activity = share(null)
        assertTrue(activity.isFinishing)
        // A share without a stream still finishes, and no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
