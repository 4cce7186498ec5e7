/*
 * Initialises the push service on every start, but runs error monitoring, analytics and push
 * registration only after the user has accepted the privacy agreement. Acceptance is read from the
 * preferences file written by Flutter's shared_preferences plugin, whose keys carry a "flutter."
 * prefix; if it is absent at startup, the config channel runs initConfig later.
 */
package com.galnetra.magic.app

import android.content.Context
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.galnetra.magic.app.statistics.StatisticsHelper
import com.galnetra.magic.push.AppPush
import io.flutter.app.FlutterApplication
import io.sentry.android.core.SentryAndroid
import io.sentry.core.SentryLevel
import io.sentry.core.SentryOptions

class MainApplication : FlutterApplication() {
    override fun onCreate() {
        super.onCreate()
        PushServiceFactory.init(this) //推送初始化

        if (checkPrivacyAgreement()) {
            initConfig();
        }
    }

    private fun checkPrivacyAgreement(): Boolean {
        val sharedPreferences = getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        )
        // An absent key reads as false, so a first launch skips initConfig.
        return sharedPreferences.getBoolean("flutter.KEY_PRIVACY_AGREEMENT", false)
    }

    public fun initConfig() {
        // 初始化异常监控
        SentryAndroid.init(this) { options ->
            options.beforeSend =
                SentryOptions.BeforeSendCallback { event, hint ->
                    // Do not send debug log
                    if (SentryLevel.DEBUG == event.level) {
                        // Only DEBUG-level events are dropped; every other event is sent
                        // unchanged.
                        null
                    } else event
                }
        }
        StatisticsHelper.initSHWAnalytics(this) //指标初始化

        AppPush.init(this)
    }

    override fun onTerminate() {
        super.onTerminate()
    }
}
