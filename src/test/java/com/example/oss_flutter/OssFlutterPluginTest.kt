/*
 * Robolectric tests of the upload channel against a local storage server, which stores objects
 * under bucket and key and can be slowed with kbPerSecond. Each test calls init for an id, listens
 * on that id's upload event channel and starts an upload. It then polls with until, which idles
 * the main looper so events reach the sink. Events are maps named by their event key, and
 * assertUploaded compares the stored object byte for byte with the source file. OSS tests use the
 * default store, and the aws tests pass storeType aws_s3.
 */
package com.example.oss_flutter

import android.os.Looper
import com.galnetra.magic.app.MainActivity
import com.galnetra.stubs.storage.StorageServer
import io.flutter.plugin.common.EventChannel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Collections
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class OssFlutterPluginTest {
    private val channel = "mix.galnetra.com/Oss"
    /**
     * Each test instance gets a port from StorageServer.start; init points endPoint at it.
     */
    private val port = StorageServer.start()
    private lateinit var activity: MainActivity
    private val dart get() = activity.flutterEngine!!.dartExecutor
    /**
     * Synchronized because the sink may add while the test thread reads; names iterates under the
     * list's own lock.
     */
    private val events: MutableList<Map<*, *>> = Collections.synchronizedList(ArrayList())

    @Before
    fun setUp() {
        // the handlers are process singletons holding the first context; each test has a new application
        listOf("mOssClientHandler" to OssClientHandler::class.java, "awsClientHandler" to AwsClientHandler::class.java)
            .forEach { (f, c) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() { StorageServer.kbPerSecond = 0 }

    /**
     * Polls cond about every 5 ms and runs queued main looper tasks each round. After 60 s it
     * fails, with the events seen so far in the message.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "no $what; events: $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun names() = synchronized(events) { events.map { it["event"] } }

    private fun init(id: String, vararg extra: Pair<String, Any?>) {
        val args = hashMapOf<String, Any?>("id" to id, "accessKeyId" to "ak", "accessKeySecret" to "sk", "bucketName" to "bkt",
            "endPoint" to "http://127.0.0.1:$port", "uploadPath" to "up/$id/", *extra)
        val reply = dart.dartCall(channel, "init", args)
        until("init reply") { reply.done }
        assertEquals(true, reply.value)
        // The event channel name is the method channel name plus /UploadEvents_ and the id; an
        // error event fails the test.
        dart.dartListen("$channel/UploadEvents_$id", null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event as Map<*, *>) }
            override fun error(code: String?, message: String?, details: Any?) = throw AssertionError(message)
            override fun endOfStream() {}
        })
    }

    /**
     * Random content, so a stored object that matches byte for byte cannot be left over from
     * another file of the same size.
     */
    private fun file(size: Int) = File(activity.filesDir, "f$size.bin").apply { writeBytes(Random.nextBytes(size)) }

    /** Every call answers at once; the upload's outcome comes on its event channel. */
    private fun call(method: String, id: String, f: File?) = dart.dartCall(channel, method,
        hashMapOf("id" to id, "filePath" to (f?.path ?: ""), "fileId" to "file-$id", "ossFileName" to "v.bin"))

    /**
     * The key is the uploadPath from init plus the object name every call sends, for example
     * up/oss1/v.bin.
     */
    private fun stored(id: String) = StorageServer.`object`("bkt", "up/$id/v.bin")

    /** Progress fractions (from event index `from` on) rise within 0..1, then onUploadSuccess; the object equals the file. */
    private fun assertUploaded(id: String, f: File, from: Int = 0): List<Double> {
        until("onUploadSuccess") { "onUploadSuccess" in names() }
        val progress = events.drop(from).filter { it["event"] == "onProgress" }.map { it["progress"] as Double }
        // Equal neighbouring fractions pass; only a drop fails.
        assertTrue("$progress", progress.isNotEmpty() && progress.all { it in 0.0..1.0 } && progress.zipWithNext().all { (a, b) -> a <= b })
        // Success must be the very last event, after all progress events.
        assertEquals(mapOf("event" to "onUploadSuccess", "fileId" to "file-$id"), events.last())
        assertArrayEquals(f.readBytes(), stored(id).readBytes())
        return progress
    }

    @Test
    fun ossInitWithPlainKeysAndUploadVideo() {
        init("oss1")
        val f = file(3000)
        call("uploadVideo", "oss1", f)
        // The last progress event reports the whole file as 1.0.
        assertEquals(1.0, assertUploaded("oss1", f).last(), 0.0)
    }

    @Test
    fun ossResumableUploadWithSecurityTokenUsesPartsAndCheckpointFolder() {
        init("oss2", "securityToken" to "token")
        // At 256 KB per part, 600 KB splits into 256, 256 and 88 KB.
        val f = file(600 * 1024) // 3 parts of 256 KB
        call("resumeableUpload", "oss2", f)
        assertEquals(1.0, assertUploaded("oss2", f).last(), 0.0)
        // Resumable OSS uploads keep their checkpoint records in filesDir/oss_record.
        assertTrue(File(activity.filesDir, "oss_record").isDirectory)
    }

    @Test
    fun ossPauseThenResumeContinuesToSuccess() {
        init("oss3", "stsToken" to true, "securityToken" to "token")
        StorageServer.kbPerSecond = 128 // parts of 256 KB take 2 s, the last of 88 KB 0.7 s
        val f = file(600 * 1024)
        call("resumeableUpload", "oss3", f)
        until("progress") { "onProgress" in names() }
        // pause answers at once; the stopped upload then reports onUploadFail with isCancelled
        // true.
        assertEquals("success", call("pause", "oss3", null).status)
        until("cancelled") { "onUploadFail" in names() }
        assertEquals(true, events.last()["isCancelled"])
        // Unthrottled before resume so the remaining parts finish quickly.
        StorageServer.kbPerSecond = 0
        // Index of the first event after resume, so only the resumed run's progress is checked.
        val resumedAt = events.size
        assertEquals("success", call("resume", "oss3", f).status)
        // parts kept before the pause (at least one: progress comes per finished part) are not sent again
        assertTrue(assertUploaded("oss3", f, resumedAt).first() > 0.5)
    }

    @Test
    fun ossCancelWithFileIdReportsCancelled() {
        init("oss4")
        // At 1 KB/s the 3000-byte upload runs for about 3 s, which leaves time for the cancel.
        StorageServer.kbPerSecond = 1
        call("uploadVideo", "oss4", file(3000))
        until("progress") { "onProgress" in names() }
        // cancelWithFileId is sent with only the id.
        assertEquals("success", dart.dartCall(channel, "cancelWithFileId", hashMapOf("id" to "oss4")).status)
        until("cancelled") { "onUploadFail" in names() }
        assertEquals(true, events.last()["isCancelled"])
    }

    @Test
    fun awsInitPathStyleHttpAndUploadVideo() {
        init("aws1", "storeType" to "aws_s3", "pathStyle" to true, "protocol" to "http")
        val f = file(3000)
        call("uploadVideo", "aws1", f)
        assertEquals(1.0, assertUploaded("aws1", f).last(), 0.0)
    }

    @Test
    fun awsResumableUploadPauseThenResume() {
        init("aws2", "storeType" to "aws_s3", "pathStyle" to true, "protocol" to "http")
        // At 2560 KB/s the first 5 MB part takes about 2 s.
        StorageServer.kbPerSecond = 2560
        val f = file(5 * 1024 * 1024 + 1024) // 2 parts: the S3 minimum of 5 MB and the rest
        call("resumeableUpload", "aws2", f)
        until("progress") { "onProgress" in names() }
        call("pause", "aws2", null)
        // If no success event arrives within 800 ms, the paused transfer did not complete.
        Thread.sleep(800)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse("onUploadSuccess" in names())
        StorageServer.kbPerSecond = 0
        val resumedAt = events.size
        call("resume", "aws2", f)
        assertUploaded("aws2", f, resumedAt)
    }

    @Test
    fun awsCancelAllAbortsTheMultipartUpload() {
        init("aws3", "storeType" to "aws_s3", "pathStyle" to true, "protocol" to "http")
        StorageServer.kbPerSecond = 2560
        call("resumeableUpload", "aws3", file(5 * 1024 * 1024 + 1024))
        until("progress") { "onProgress" in names() }
        // cancelAll is sent without arguments.
        assertEquals("success", dart.dartCall(channel, "cancelAll").status)
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse("onUploadSuccess" in names())
        // No object under the key means the multipart upload never completed.
        assertFalse(stored("aws3").exists())
    }

    @Test
    fun emptyFilePathAndUnknownIdStartNothing() {
        init("oss5")
        // An empty filePath starts nothing, yet the call still answers success.
        assertEquals("success", call("uploadVideo", "oss5", null).status)
        // An id that init never saw also answers success without uploading.
        assertEquals("success", call("resumeableUpload", "never-initialised", file(3000)).status)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep and looper idle give any stray event time to arrive; none may.
        assertEquals(emptyList<Any>(), events)
        assertFalse(stored("oss5").exists() || stored("never-initialised").exists())
    }
}
