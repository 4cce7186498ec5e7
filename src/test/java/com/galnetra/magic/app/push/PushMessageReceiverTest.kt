/*
 * Feeds push broadcasts through the app's manifest-declared receivers, as the system would. It
 * checks what reaches Dart, the notification manager and the pending-call map. A plain
 * notification is forwarded at once as onReceivePushNotification. A video call's handling depends
 * on whether Dart reports the app in the foreground, which a test sets by installing a Dart
 * handler before the push. Delivery idles the main looper afterwards, so assertions see work the
 * receivers posted.
 */
package com.galnetra.magic.app.push

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Intent
import com.alibaba.sdk.android.push.MessageReceiver
import com.galnetra.magic.app.idleMain
import com.galnetra.magic.app.logged
import com.galnetra.magic.app.resetPushStatics
import com.galnetra.magic.app.startMain
import com.galnetra.magic.push.AppPush
import io.flutter.embedding.engine.dart.DartExecutor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessageReceiverTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Log tag under which push statistics such as push_receive and push_click are written.
     */
    private val stats = "UMLogAnalytics---N  "

    @Before fun setUp() = resetPushStatics()

    /** As the system delivers a broadcast to manifest receivers: resolved through the manifest, a new instance each. */
    private fun deliver(intent: Intent) {
        val receivers = app.packageManager.queryBroadcastReceivers(intent, 0)
        // Fails if the manifest declares no receiver for this intent.
        assertTrue(receivers.isNotEmpty())
        // Each receiver is built through its no-argument constructor, so no instance state carries
        // over between pushes.
        for (info in receivers) {
            (Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
        }
        idleMain()
    }

    /** A push as the push service broadcasts it to the app. */
    private fun push(action: String, extras: Map<String, String>, title: String = "Call", summary: String = "Anna calls") =
        deliver(Intent(action).setPackage(app.packageName).putExtra("title", title)
            .putExtra("summary", summary).putExtra("extraMap", JSONObject(extras).toString()))

    /**
     * Each forwarded call carries the push as a JSON string under "data", which is parsed for
     * field checks.
     */
    private fun forwarded(dart: DartExecutor) = dart.callsToDart.filter { it.method == "onReceivePushNotification" }
        .map { JSONObject((it.arguments as Map<*, *>)["data"] as String) }

    /**
     * Answers isOnForeground from Dart's side with the given value; any other method on the
     * channel answers notImplemented.
     */
    private fun foreground(dart: DartExecutor, onForeground: Boolean) =
        dart.setDartHandler(PushMethodChannelPlugin.FLUTTER_CHANNEL_NAME) { call, result ->
            if (call.method == "isOnForeground") result.success(onForeground) else result.notImplemented()
        }

    /**
     * Posts a notification under the given id on the rtc channel, as one already on screen when
     * the push arrives.
     */
    private fun shown(id: Int) = notifications.notify(id, Notification.Builder(app, "com.galnetra.rongmei.rtc").build())

    @Test
    fun plainPushIsForwardedAsJsonWithTitleAndBody() {
        val dart = startMain()
        push(MessageReceiver.ACTION_NOTIFICATION, mapOf("page" to "news"), "News", "A new article")
        val data = forwarded(dart).single()
        // The push's summary is forwarded as body, next to the title and the extras.
        assertEquals(listOf("news", "News", "A new article"), listOf(data["page"], data["title"], data["body"]))
        assertTrue(logged(stats, "push_receive"))
    }

    @Test
    fun backgroundVideoCallIsKeptUntilItsCancelRemovesTheNotification() {
        val dart = startMain()
        foreground(dart, false)
        shown(7)
        push(MessageReceiver.ACTION_NOTIFICATION, mapOf("type" to "video-call", "channelId" to "c1", "_ALIYUN_NOTIFICATION_ID_" to "7"))
        // In the background the call is not forwarded: its channelId is mapped to its notification
        // id, and the notification stays.
        assertEquals("7", AppPush.rtcMap["c1"])
        assertTrue(forwarded(dart).isEmpty())
        assertNotNull(shadowOf(notifications).getNotification(7))

        push(MessageReceiver.ACTION_NOTIFICATION, mapOf("type" to "video-call-cancel", "channelId" to "c1", "_ALIYUN_NOTIFICATION_ID_" to "8"))
        // The cancel removes notification 7, the id stored for c1, not its own id 8, and empties
        // the map; only the cancel reaches Dart.
        assertNull(shadowOf(notifications).getNotification(7))
        assertTrue(AppPush.rtcMap.isEmpty())
        assertEquals("video-call-cancel", forwarded(dart).single()["type"])
    }

    @Test
    fun foregroundVideoCallDropsTheSystemNotificationAndIsForwarded() {
        val dart = startMain()
        foreground(dart, true)
        shown(9)
        push(MessageReceiver.ACTION_NOTIFICATION, mapOf("type" to "video-call", "channelId" to "c2", "_ALIYUN_NOTIFICATION_ID_" to "9"))
        // In the foreground, the shown notification is cancelled and nothing is stored; Dart
        // receives the call itself.
        assertNull(shadowOf(notifications).getNotification(9))
        assertTrue(AppPush.rtcMap.isEmpty())
        assertEquals("c2", forwarded(dart).single()["channelId"])
    }

    @Test
    fun openedNotificationIsDeliveredOnceTheEngineIsAttached() {
        val dart = startMain()
        push(MessageReceiver.ACTION_NOTIFICATION_OPENED, mapOf("id" to "42"))
        val deadline = System.currentTimeMillis() + 3000
        // The click can arrive after the broadcast returns, so the test polls for up to 3 s.
        while (dart.callsToDart.none { it.method == "onClickedPushNotification" } && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idleMain()
        }
        val clicks = dart.callsToDart.filter { it.method == "onClickedPushNotification" }
        // The click's data is the raw extras JSON.
        assertEquals(listOf(mapOf("data" to """{"id":"42"}""")), clicks.map { it.arguments })
        assertTrue(logged(stats, "push_click"))
    }

    @Test
    fun notificationBroadcastInvokesOnNotificationOnDart() {
        val dart = startMain()
        // An explicit intent to NotificationBroadcastReceiver, with no extras, leads Dart to
        // receive onNotification with the argument "title".
        deliver(Intent(app, NotificationBroadcastReceiver::class.java))
        assertEquals(listOf("onNotification" to "title"), dart.callsToDart.filter { it.method == "onNotification" }
            .map { it.method to it.arguments })
    }
}
