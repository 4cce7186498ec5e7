/*
 * Starts the app's main activity under Robolectric and checks what depends on the stored privacy
 * agreement: crash reporting, push notification channels and push registration. It also checks how
 * deep links are routed to Dart. The top-level helpers are shared with the other app and push
 * tests. resetPushStatics runs before each test, startMain builds MainActivity and drains the main
 * looper, and logged searches captured log output.
 */
package com.galnetra.magic.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.galnetra.magic.app.push.PushMethodChannelPlugin
import io.flutter.embedding.engine.dart.DartExecutor
import io.sentry.core.Sentry
import io.sentry.core.SentryEvent
import io.sentry.core.SentryLevel
import io.sentry.core.protocol.SentryId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Statics outlive Robolectric's per-test app; each test starts from a cold process. */
fun resetPushStatics() {
    // Each static is cleared so a test does not inherit a messenger, active flag or pending-call
    // map left by an earlier test.
    PushMethodChannelPlugin.gMessenger = null
    MainActivity.mIsActive = false
    com.galnetra.magic.push.AppPush.rtcMap.clear()
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Idles once after setup, so work posted during start has run before the caller inspects the
 * executor.
 */
fun startMain(intent: Intent? = null): DartExecutor {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idleMain()
    return activity.flutterEngine!!.dartExecutor
}

/**
 * Matches a substring of any message logged under the tag.
 */
fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { it.msg.contains(text) }

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication
    private val channels get() = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }.toSet()
    /**
     * Notification channel ids expected once the agreement is given.
     */
    private val pushChannels = setOf("com.galnetra.rongmei.notification", "com.galnetra.rongmei.rtc")

    @Before fun setUp() = resetPushStatics()
    /**
     * Sentry state is process-wide, so a test that enabled it must close it.
     */
    @After fun tearDown() = Sentry.close()

    @Test
    fun startWithoutAgreementWaitsForTheConfigChannel() {
        assertFalse(Sentry.isEnabled())
        assertTrue(channels.isEmpty())

        // Until Dart reports the agreement on configChannel, Sentry stays off and no channels
        // exist; this call turns both on and registers for push.
        val reply = startMain().dartCall("com.galnetra.rongmei/configChannel", "privacy_agreement")
        idleMain()
        assertEquals("success", reply.status)
        assertTrue(Sentry.isEnabled())
        assertEquals(pushChannels, channels)
        assertTrue(logged("pushPlugin", "register onSuccess"))
    }

    @Test
    fun startWithAgreementRunsConfigAndSentryDropsDebugEvents() {
        // commit() writes synchronously, so the flag is stored before onCreate reads it; the key
        // carries the "flutter." prefix used by Flutter's shared_preferences.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.KEY_PRIVACY_AGREEMENT", true).commit()
        app.onCreate() // the next start of the app
        idleMain()
        assertEquals(pushChannels, channels)
        assertTrue(logged("pushPlugin", "register onSuccess"))
        // EMPTY_ID means the event was dropped: DEBUG events are filtered out, while ERROR events
        // get a real id.
        assertEquals(SentryId.EMPTY_ID, Sentry.captureEvent(SentryEvent().apply { level = SentryLevel.DEBUG }))
        assertNotEquals(SentryId.EMPTY_ID, Sentry.captureEvent(SentryEvent().apply { level = SentryLevel.ERROR }))
    }

    @Test
    fun deepLinkIsSentToDartAsOnWebCallUnlessItsSchemeIsWisdomrongmei() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("galnetra://detail?id=5")).setClass(app, MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        // Delivered to the running activity as a new intent; this wisdomrongmei link must not
        // produce an onWebCall.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("wisdomrongmei://detail?id=6")))
        idleMain()
        val calls = controller.get().flutterEngine!!.dartExecutor.callsToDart.filter { it.method == "onWebCall" }
        // Only the first link reaches Dart, split into its host "detail" as page and "id=5" as
        // query, on the flutter_push channel.
        assertEquals(listOf(mapOf("data" to mapOf("page" to "detail", "query" to "id=5"))), calls.map { it.arguments })
        assertEquals("com.galnetra.magic/flutter_push", calls.single().channel)
    }
}
