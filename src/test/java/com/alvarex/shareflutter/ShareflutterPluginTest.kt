/*
 * Robolectric tests that drive the share channel of MainActivity's Flutter engine as Dart would,
 * through dartCall on its DartExecutor. install registers fake apps in the shadow package manager.
 * call idles the main looper and asserts a success status. The shareToPlatform test catches the
 * intent started for result and feeds it a result code to check the reply that follows. JUnit
 * creates a new instance for each test method, so each test builds its own activity.
 */
package com.alvarex.shareflutter

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.galnetra.magic.app.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ShareflutterPluginTest {
    private val channel = "mix.galnetra.com/share"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun call(method: String, args: Any? = null): Any? {
        val reply = activity.flutterEngine!!.dartExecutor.dartCall(channel, method, args)
        ShadowLooper.idleMainLooper()
        // Only the status is asserted here; the returned value is the plugin's own answer, such as
        // true or shareInitSuccess.
        assertEquals("success", reply.status)
        return reply.value
    }

    /**
     * Only packages registered this way are installed in the shadow package manager; every other
     * package counts as absent.
     */
    private fun install(vararg packages: String) = packages.forEach {
        shadowOf(activity.packageManager).installPackage(
            PackageInfo().apply { packageName = it; applicationInfo = ApplicationInfo().apply { packageName = it } })
    }

    private fun share(platform: String, image: ByteArray?) =
        activity.flutterEngine!!.dartExecutor.dartCall(channel, "shareToPlatform", hashMapOf(
            "platform" to platform, "title" to "Title", "content" to "Text", "url" to "https://example.org/a", "image" to image))

    @Test
    fun isInstallAsksThePackageManager() {
        install("com.tencent.mm", "com.tencent.mobileqq")
        val answers = listOf("SharePlatformWeChat", "SharePlatformDingDing", "SharePlatformQQ", "SharePlatformWeibo")
            .map { call("isInstall", hashMapOf("platform" to it)) }
        // WeChat and QQ were installed and DingTalk and Weibo were not, so the answers follow the
        // installed set in list order.
        assertEquals(listOf(true, false, true, false), answers)
    }

    @Test
    fun shareInitConfiguresTheSdk() {
        // Only the answer string is checked, not any state of the SDK.
        assertEquals("shareInitSuccess", call("shareInit", hashMapOf("umengAppkey" to "k", "wxAppKey" to "wx",
            "wxAppSecret" to "s", "dingAppKey" to "d", "qqAppKey" to "q", "qqAppSecret" to "qs")))
    }

    @Test
    fun shareToPlatformAnswersWithThePlatformAppsResult() {
        install("com.tencent.mm", "com.alibaba.android.rimet")
        val shadow: ShadowActivity = shadowOf(activity)
        // WeChat, with image bytes: the app gets the link and the bytes, and answers OK
        val bytes = byteArrayOf(1, 2, 3)
        // The reply stays open here; it is answered only after the started activity returns a
        // result.
        val weChat = share("SharePlatformWeChat", bytes)
        val sent = shadow.nextStartedActivityForResult.intent
        assertEquals("com.tencent.mm", sent.`package`)
        assertEquals("https://example.org/a", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertArrayEquals(bytes, sent.getByteArrayExtra("thumb"))
        // RESULT_OK becomes success once the looper runs the result callback.
        shadow.receiveResult(sent, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
        assertEquals("success", weChat.value)
        // DingTalk, without image: the bundled thumbnail (a PNG) goes along; the user backs out
        val ding = share("SharePlatformDingDing", null)
        val sentDing = shadow.nextStartedActivityForResult.intent
        assertEquals("com.alibaba.android.rimet", sentDing.`package`)
        // Only the first two bytes are compared, as the start of the PNG signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), sentDing.getByteArrayExtra("thumb")!!.copyOf(2))
        // RESULT_CANCELED becomes cancel.
        shadow.receiveResult(sentDing, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        assertEquals("cancel", ding.value)
        // QQ is not installed: error, and nothing is started
        val qq = share("SharePlatformQQ", null)
        ShadowLooper.idleMainLooper()
        assertEquals("error", qq.value)
        // No activity was started, so the missing app is detected before any intent goes out.
        assertNull(shadow.nextStartedActivityForResult)
    }

    @Test
    fun copyUrlPutsTheUrlOnTheClipboard() {
        // Copying the URL needs no installed app and answers success directly.
        assertEquals("success", call("shareToPlatform", hashMapOf("platform" to "SharePlatformCopyUrl", "url" to "https://example.org/c")))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://example.org/c", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
