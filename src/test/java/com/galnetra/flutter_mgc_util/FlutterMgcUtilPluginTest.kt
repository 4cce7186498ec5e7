/*
 * Exercises the utility plugin's method channel against a running MainActivity, using Robolectric
 * shadows and TableProvider in place of device services. Every call goes through dart(), which
 * fails unless the reply succeeded, so tests compare only returned values. MediaStore and calendar
 * tests first register TableProvider under the real authority, then read back what the plugin
 * wrote with rows(). Media tests register decoder results per file path before calling. The music
 * list arrives on the event channel rather than in the reply, so that test polls for it.
 */
package com.galnetra.flutter_mgc_util

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.ExifInterface
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.provider.MediaStore.MediaColumns as M
import android.provider.MediaStore.Audio.AudioColumns as A
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.inputmethod.InputMethodManager
import com.galnetra.magic.app.MainActivity
import com.galnetra.magic.live.KEY_PUSH_URL
import com.galnetra.magic.live.LivePushActivity
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FlutterMgcUtilPluginTest {
    /**
     * Method channel name; the music test listens on "$channel/eventChannel".
     */
    private val channel = "com.galnetra.magic/flutter_mgc_util"
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Idling the main looper delivers the answer; the status assertion uses the method name as its
     * message.
     */
    private fun dart(method: String, args: Any? = null): Any? {
        val reply = activity.flutterEngine!!.dartExecutor.dartCall(channel, method, args)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(method, "success", reply.status)
        return reply.value
    }

    /**
     * Registers a fresh TableProvider under the authority, so the activity's content resolver
     * sends MediaStore or calendar requests to it.
     */
    private fun provider(authority: String) = Robolectric.buildContentProvider(TableProvider::class.java).create(authority).get()

    /**
     * Each row comes back as its requested columns, read as strings, in _id order; List(c.count)
     * advances the cursor once before reading each row.
     */
    private fun rows(uri: Uri, vararg cols: String): List<List<String?>> =
        activity.contentResolver.query(uri, cols, null, null, "_id")!!.use { c -> List(c.count) { c.moveToNext(); cols.indices.map(c::getString) } }

    /**
     * The default content is 64 bytes counting 0 to 63, which lets the save test check that whole
     * files were copied.
     */
    private fun file(name: String, bytes: ByteArray = ByteArray(64) { it.toByte() }) = File(activity.filesDir, name).apply { writeBytes(bytes) }

    @Test
    fun flutterLogWritesAtTheLevelAsked() {
        // Asks for WARN; the check looks for that level and text under the MAGIC_APP tag.
        assertEquals(true, dart("flutterLog", hashMapOf("levle" to "warn", "msg" to "hello")))
        assertTrue(ShadowLog.getLogsForTag("MAGIC_APP").any { it.type == Log.WARN && it.msg == "hello" })
    }

    @Test
    fun showAndHideKeyboard() {
        // The shadow records whether the soft keyboard is shown.
        val imm = shadowOf(activity.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        dart("showKeyboard")
        assertTrue(imm.isSoftInputVisible)
        dart("hideKeyboard")
        assertTrue(!imm.isSoftInputVisible)
    }

    @Test
    fun saveToPhotoAlbumCopiesImageAudioAndVideoIntoMediaStore() {
        // Without this, the inserts into MediaStore would find no provider.
        provider(MediaStore.AUTHORITY)
        val audio = file("a.m4a")
        val video = file("v.mp4")
        // As the device's decoder would report them: 3 s of audio, 5 s of 1280x720 video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path), ShadowMediaPlayer.MediaInfo(5000, 0))
        // This runs for every ShadowMediaPlayer created afterwards, so a player opened on the
        // video reports 1280x720.
        ShadowMediaPlayer.setCreateListener { _, shadow ->
            ReflectionHelpers.setField(shadow, "videoWidth", 1280); ReflectionHelpers.setField(shadow, "videoHeight", 720)
        }
        // Each save answers 1, and each file type lands in its own collection.
        assertEquals(1, dart("saveToPhotoAlbumWithPath", hashMapOf("fileType" to "image", "filePath" to file("p.jpg").path)))
        assertEquals(1, dart("saveToPhotoAlbumWithPath", hashMapOf("fileType" to "audio", "filePath" to audio.path)))
        assertEquals(1, dart("saveToPhotoAlbumWithPath", hashMapOf("fileType" to "video", "filePath" to video.path)))

        val image = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // The saved row ends with IS_PENDING 0.
        assertEquals(listOf(listOf("p.jpg", "0")), rows(image, M.DISPLAY_NAME, M.IS_PENDING))
        val audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // Duration 3000 is the millisecond value registered for a.m4a above.
        assertEquals(listOf(listOf("a.m4a", "3000", "0")), rows(audioUri, M.DISPLAY_NAME, M.DURATION, M.IS_PENDING))
        val videoUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The video row also carries the listener's 1280x720 size and the relative path
        // Movies/Folder.
        assertEquals(listOf(listOf("v.mp4", "5000", "1280", "720", "Movies/Folder", "0")), rows(videoUri, M.DISPLAY_NAME,
            M.DURATION, M.WIDTH, M.HEIGHT, M.RELATIVE_PATH, M.IS_PENDING))
        // Row 1 of each collection opens through TableProvider.openFile and must hold all 64
        // source bytes.
        for (uri in listOf(image, audioUri, videoUri)) {
            val fd = activity.contentResolver.openFileDescriptor(ContentUris.withAppendedId(uri, 1), "r")!!.fileDescriptor
            assertEquals(64, FileInputStream(fd).readBytes().size)
        }
    }

    @Test
    fun getMediaInfoReadsPhotoExifAndVideoTrack() {
        val photo = File(activity.filesDir, "p.jpg")
        // ImageIO writes a real 40x30 JPEG on the JVM, so ExifInterface has a file to edit; the
        // answer's width and height come from it.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        // An EXIF orientation of ORIENTATION_ROTATE_90 is answered as rotation 90.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        assertEquals(mapOf("width" to 40, "height" to 30, "rotation" to 90), dart("getMediaInfo", hashMapOf("mediaPath" to photo.path, "isVideo" to false)))

        val video = file("v.mp4")
        val format = MediaFormat.createVideoFormat("video/avc", 1280, 720)
        // KEY_DURATION is in microseconds: 12,345,678 µs / 1000 gives duration 12345 in the
        // answer, with the remainder dropped.
        format.setLong(MediaFormat.KEY_DURATION, 12_345_678L)
        format.setInteger(MediaFormat.KEY_ROTATION, 270)
        // The audio track is added first, yet the expected size, rotation and duration belong to
        // the second track, so the plugin reports the video track rather than track 0. No frame
        // rate is set, and fps is answered as 0.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(0))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.path), format, ByteArray(0))
        assertEquals(mapOf("width" to 1280, "height" to 720, "rotation" to 270, "duration" to 12345, "fps" to 0),
            dart("getMediaInfo", hashMapOf("mediaPath" to video.path, "isVideo" to true)))
    }

    @Test
    fun subscribeLiveAddsEventWithReminderAndDeleteRemovesIt() {
        provider(CalendarContract.AUTHORITY)
        // The start is in milliseconds since the epoch; the end is one hour (3,600,000 ms) later.
        val start = 1_900_000_000_000L
        val args = hashMapOf<String, Any?>("liveStartTime" to start, "liveEndTime" to start + 3_600_000L,
            "liveTitle" to "Live", "liveDescription" to "desc", "previousMinutes" to 10)
        // The reply is the new event's id as a string.
        val id = dart("subscribeLive", args) as String
        // A second subscription still leaves a single calendar account row, so the calendar is
        // created once and reused.
        dart("subscribeLive", args)
        assertEquals(1, rows(Calendars.CONTENT_URI, Calendars.ACCOUNT_TYPE).size)
        // rows() returns the id as a string, so it compares directly with the reply; title,
        // description and DTSTART match the arguments.
        assertEquals(listOf(id, "Live", "desc", "$start"), rows(Events.CONTENT_URI, Events._ID,
            Events.TITLE, Events.DESCRIPTION, Events.DTSTART)[0])
        // The reminder belongs to that event and carries previousMinutes, 10.
        assertEquals(listOf(id, "10"), rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.MINUTES)[0])

        // Deleting by id answers true, and the event row is gone afterwards.
        assertEquals(true, dart("deleteSubscribeLive", hashMapOf("eventId" to id)))
        assertTrue(rows(Events.CONTENT_URI, Events._ID).none { it[0] == id })
        // A live with no start time is not subscribed.
        assertEquals(false, dart("subscribeLive", hashMapOf("liveTitle" to "Live")))
    }

    @Test
    fun pushToNativePageOpensLivePush() {
        val info = hashMapOf<String, Any?>("pushUrl" to "rtmp://127.0.0.1/live/1", "jobId" to 42, "jobTag" to "live", "showType" to "9:16")
        // Answers "success" and starts LivePushActivity, passing the push URL taken from
        // args.info.
        assertEquals("success", dart("pushToNativePage", hashMapOf("pageUrl" to "mgc_live_preview_page", "args" to hashMapOf<String, Any?>("info" to info))))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LivePushActivity::class.java.name, started.component!!.className)
        assertEquals("rtmp://127.0.0.1/live/1", started.getStringExtra(KEY_PUSH_URL))
    }

    @Test
    fun installApkAsksForUnknownSourcesThenOpensInstaller() {
        val apk = file("update.apk")
        // With install permission withheld, the call still answers "Success" but first opens the
        // unknown-sources settings page for a result.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        assertEquals("Success", dart("installApk", hashMapOf("filePath" to apk.path, "appId" to "com.galnetra.magic.app")))
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)
        assertEquals(1234, ask.requestCode)

        // Granting permission and returning RESULT_OK for that request makes the plugin go on to
        // open the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        val install = shadowOf(activity).nextStartedActivity
        // The installer views the file as an APK through a content uri from the
        // com.galnetra.magic.app.sharefileprovider authority, matching appId, and grants read
        // access to it.
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.galnetra.magic.app.sharefileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun getMusicListSendsMusicLongerThanOneSecondOnEventChannel() {
        provider(MediaStore.AUTHORITY)
        // One track lasts exactly 1000 ms and one 185,000 ms; only the second appears, so a track
        // must be strictly longer than one second.
        for ((name, ms) in listOf("ring.mp3" to 1000L, "song.mp3" to 185_000L)) {
            activity.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(A.DISPLAY_NAME, name); put(A.ARTIST, "Ann")
                put(A.DURATION, ms); put(A.DATA, "/sdcard/Music/$name")
                put(A.SIZE, 2048); put(A.DATE_ADDED, 1700000000)
                put(A.DATE_MODIFIED, 1700000001); put(A.IS_MUSIC, 1)
            })
        }
        val events = mutableListOf<Any?>()
        // The test subscribes before asking, because the list is sent on this stream and not in
        // the reply.
        activity.flutterEngine!!.dartExecutor.dartListen("$channel/eventChannel", null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
        // The call answers true at once, and the list follows later.
        assertEquals(true, dart("getMusicList"))
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 s, idling the main looper so that an event posted to it is delivered.
        while (events.isEmpty() && System.currentTimeMillis() < deadline) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        // The event is one JSON string holding an array of the qualifying tracks, with fields
        // taken from the inserted columns.
        assertEquals(listOf("""[{"name":"song.mp3","author":"Ann","duration":185000,"localPath":"/sdcard/Music/song.mp3","size":2048,""" +
            """"dateAdded":1700000000,"dateModified":1700000001}]"""), events)
    }

    @Test
    fun notifyHostAndCookieChangedAnswer() {
        // Both calls succeed with a null answer.
        assertEquals(null, dart("notifyHostChanged"))
        assertEquals(null, dart("notifyCookieChanged"))
    }
}
