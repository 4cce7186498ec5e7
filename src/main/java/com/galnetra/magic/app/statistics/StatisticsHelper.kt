package com.galnetra.magic.app.statistics

import android.content.Context

import androidx.collection.ArrayMap

import com.umeng.commonsdk.UMConfigure

/**
 * App-side entry to the Umeng statistics: setup after the privacy agreement, and events recorded
 * through the live module's analytics().
 */
object StatisticsHelper {
    /** Umeng reads the app key and channel from the manifest's UMENG_APPKEY / UMENG_CHANNEL meta-data. */
    fun initSHWAnalytics(context: Context) {
        // The third argument, the push secret, is null because it is not used here.
        UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, null)
    }

    fun analytics(key: String, data: ArrayMap<String, String>?, context: Context) {
        // data may be null for an event that has no attributes.
        com.galnetra.magic.live.statistics.analytics(key, data, context)
    }
}
