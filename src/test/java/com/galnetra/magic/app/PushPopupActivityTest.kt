/*
 * Opens PushPopupActivity the way a notification click does and checks that the click reaches Dart
 * as onClickedPushNotification, with the extras string as its data. Whether MainActivity is
 * already running decides the route. If it is not, the popup starts it and the click follows a
 * second later. If it is, the click is sent straight away.
 */
package com.galnetra.magic.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushPopupActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = resetPushStatics()

    /** The intent a notification click opens: title, summary and extras as the push SDK puts them. */
    private fun click(extras: String) = Intent(app, PushPopupActivity::class.java)
        .putExtra("title", "Meeting").putExtra("summary", "starts soon").putExtra("extraMap", extras)

    private fun clicks(dart: io.flutter.embedding.engine.dart.DartExecutor) =
        dart.callsToDart.filter { it.method == "onClickedPushNotification" }.map { it.arguments }

    @Test
    fun clickWhileMainActivityIsNotRunningLaunchesItAndItDeliversTheClickASecondLater() {
        val popup = Robolectric.buildActivity(PushPopupActivity::class.java, click("""{"id":"9"}""")).create().get()
        // The popup is already finishing right after onCreate.
        assertTrue(popup.isFinishing)
        val launched = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launched.component!!.className)
        // The started MainActivity carries PushPopupActivity.TAG as a true extra.
        assertTrue(launched.getBooleanExtra(PushPopupActivity.TAG, false))

        val dart = startMain(launched)
        assertTrue(clicks(dart).isEmpty())
        // Nothing is sent until a second of main-looper time has passed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(mapOf("data" to """{"id":"9"}""")), clicks(dart))
        // The click is also logged as a push_click statistic.
        assertTrue(logged("UMLogAnalytics---N  ", "push_click"))
    }

    @Test
    fun clickWhileMainActivityRunsIsDeliveredAtOnce() {
        val dart = startMain()
        val popup = Robolectric.buildActivity(PushPopupActivity::class.java, click("""{"id":"10"}""")).create().get()
        idleMain()
        assertTrue(popup.isFinishing)
        // No new activity is started while MainActivity is running.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf(mapOf("data" to """{"id":"10"}""")), clicks(dart))
    }
}
