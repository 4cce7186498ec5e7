/*
 * Reports live-room events to Umeng analytics. The public calls build a small JSON content object,
 * and submitStatisticsData wraps it in a string map with category and action. analytics copies
 * that map without category and action, logs it and sends it to MobclickAgent under the event id
 * category_action.
 */
package com.galnetra.magic.live.statistics

import android.content.Context
import android.util.Log

import androidx.collection.ArrayMap

import com.umeng.analytics.MobclickAgent

import org.json.JSONObject

private const val KEY_CATEGORY = "category"
private const val KEY_ACTION = "action"

private const val KEY_CONTENT = "info"
private const val KEY_CONTENT_LIVE_ID = "liveId"

private const val CATEGORY_LIVE = "live"
private const val ACTION_ENTER_LIVE = "enterLive"
private const val ACTION_STOP_LIVE = "stopLive"

private const val KEY_CONTENT_ACTION_TYPE = "actionType"
private const val CONTENT_ACTION_TYPE_CONFIRM = "confirm"
private const val CONTENT_ACTION_TYPE_CANCEL = "cancel"

/**
 * Builds the event map of category, action and the JSON content as a string, and hands it to
 * analytics().
 */
private fun submitStatisticsData(category: String, action: String, content: JSONObject, context: Context) {
    val map = ArrayMap<String, String>()
    map[KEY_CATEGORY] = category
    map[KEY_ACTION] = action
    map[KEY_CONTENT] = content.toString()
    analytics(category + "_" + action, map, context)
}

fun startLiveStatistics(liveId: String, context: Context) {
    val content = JSONObject()
    content.put(KEY_CONTENT_LIVE_ID, liveId)
    submitStatisticsData(CATEGORY_LIVE, ACTION_ENTER_LIVE, content, context)
}

fun stopLiveStatistics(isCancel: Boolean, context: Context) {
    val content = JSONObject()
    // isCancel true records "cancel"; false records "confirm".
    content.put(KEY_CONTENT_ACTION_TYPE, if (isCancel) CONTENT_ACTION_TYPE_CANCEL else CONTENT_ACTION_TYPE_CONFIRM)
    submitStatisticsData(CATEGORY_LIVE, ACTION_STOP_LIVE, content, context)
}

internal fun analytics(key: String, data: ArrayMap<String, String>?, context: Context) {
    try {
        data?.put("uid", "")
        val map = ArrayMap<String, String>()
        data?.forEach {
            map[it.key] = it.value
        }
        // Category and action already form the event id, so only the rest, such as info and uid,
        // go out as attributes.
        map.remove(KEY_CATEGORY)
        map.remove(KEY_ACTION)
        Log.i("UMLogAnalytics---N  ", "key :   " + data?.get(KEY_CATEGORY) + "_" + data?.get(KEY_ACTION) + "   map:  " + map)
        // For stopLiveStatistics the event id is "live_stopLive", and info holds
        // {"actionType":"cancel"} or {"actionType":"confirm"}.
        MobclickAgent.onEvent(context.applicationContext, "" + data?.get(KEY_CATEGORY) + "_" + data?.get(KEY_ACTION), map)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
