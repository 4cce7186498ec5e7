/*
 * Opens the live push screen from a loosely typed parameter map. The map is parsed into a model by
 * parseLiveWatch, four of its fields are checked, and values from the model are put into the
 * Intent as extras for LivePushActivity. The Boolean result tells the caller whether the screen
 * was started.
 */
package com.galnetra.magic.live.communication

import android.content.Context
import android.content.Intent
import com.galnetra.magic.live.KEY_ID
import com.galnetra.magic.live.KEY_MEET_FLAG
import com.galnetra.magic.live.KEY_ORIENTATION
import com.galnetra.magic.live.KEY_PUSH_URL
import com.galnetra.magic.live.LivePushActivity
import com.galnetra.magic.live.utils.toast

fun openLivePushActivity(context: Context, params: HashMap<String, Any>?): Boolean {
    val intent = Intent()
    intent.setClass(context, LivePushActivity::class.java)
    val model = parseLiveWatch(params)
    // All four of showType, url, jobId and jobTag must be set. endTime, startTime and name are not
    // checked, so a model without them still opens the screen.
    if (model != null
        && model.showType != null
        && model.url != null
        && model.jobId != null
        && model.jobTag != null
    ) {
        //参数校验都正常
        intent.putExtra(KEY_ORIENTATION, model.isPortrait())
        intent.putExtra(KEY_PUSH_URL, model.url)
        intent.putExtra(KEY_ID, model.jobId)
        intent.putExtra(KEY_MEET_FLAG, model.isMeeting())
        // A failure in startActivity is turned into false with no toast, unlike the
        // incomplete-parameter branch below, which tells the user.
        try {
            context.startActivity(intent)
            return true
        } catch (e: Exception) {
            return false
        }
    } else {
        //直播参数错误
        context.toast("直播参数不完整", true)
        return false
    }
}
