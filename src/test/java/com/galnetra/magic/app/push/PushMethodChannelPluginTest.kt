/*
 * Drives the push plugin's native method channel the way Dart would, through a Robolectric main
 * activity, and checks each reply and the log line it leaves. The first test shows that init,
 * destroy and the badge setter always answer "ok", so a failed bind or an unparsable badge shows
 * up only in the log. The second test looks at the process's open file descriptors to check that
 * reading the stored device id leaves none pointing at the id file.
 */
package com.galnetra.magic.app.push

import com.galnetra.magic.app.idleMain
import com.galnetra.magic.app.logged
import com.galnetra.magic.app.resetPushStatics
import com.galnetra.magic.app.startMain
import com.galnetra.magic.push.DeviceIdManager
import com.galnetra.magic.push.PushConfig
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushMethodChannelPluginTest {
    @Before fun setUp() = resetPushStatics()

    @Test
    fun initDestroyDeviceIdAndBadgeAnswerDart() {
        val dart = startMain()
        // Idles the main looper after every call, so work queued on the main thread, and the log
        // lines it writes, are done before the next assertion reads them.
        fun call(method: String, args: Any? = null) =
            dart.dartCall(PushMethodChannelPlugin.NATIVE_CHANNEL_NAME, method, args).also { idleMain() }

        assertEquals("ok", call("init", hashMapOf("userId" to "u1001")).value)
        assertTrue(logged("PushPlugin", "bind account success: u1001"))
        // An init whose map has no userId still answers "ok"; only the log reports the failed
        // bind.
        assertEquals("ok", call("init", hashMapOf<String, Any?>()).value)
        assertTrue(logged("PushPlugin", "bind account failed"))
        // The unbind still names u1001, so the failed init above did not clear the account bound
        // by the first init.
        assertEquals("ok", call("destroy").value)
        assertTrue(logged("PushPlugin", "unbind account success: u1001"))

        val deviceId = call("getDeviceId").value as String
        assertTrue(deviceId.isNotEmpty())
        // A second read returns the same value, so the id is kept after the first call rather than
        // made again on each call.
        assertEquals(deviceId, call("getDeviceId").value)

        assertEquals("ok", call("setApplicationIconBadgeNumber", hashMapOf("badgeNumber" to "3")).value)
        assertTrue(logged("BadgeNumber", "setApplicationIconBadgeNumber result:"))
        // "three" cannot be read as a number, yet the reply stays "ok"; only the logged exception
        // shows the failure.
        assertEquals("ok", call("setApplicationIconBadgeNumber", hashMapOf("badgeNumber" to "three")).value)
        assertTrue(logged("BadgeNumber", "setApplicationIconBadgeNumber:exception"))
    }

    @Test
    fun readingTheStoredDeviceIdLeavesNoFileOpen() {
        DeviceIdManager.replaceDeviceId("d-1")
        assertEquals("d-1", DeviceIdManager.readDeviceId())
        // Each /proc/self/fd entry is a symlink to an open file; runCatching drops entries that
        // close or cannot be read while the list is walked. This needs a host with procfs.
        val open = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()) }.getOrNull() }
        assertFalse(open.any { it.endsWith(PushConfig.DEVICE_ID_PATH) })
    }
}
