/*
 * Holds one live job's id, status, push details and tag, and answers status questions by comparing
 * lowercased status or tag text with fixed words.
 */
package com.galnetra.magic.live.model

import android.text.TextUtils

class LiveStatusData(
    var jobId: String,
    var status: String,
    var jobDetails: PushUrl,
    var jobTag: String
) {

    fun isFinish(): Boolean {
        val status = this.status.lowercase()
        // Both "delete" and "finish" count as finished, so "Delete" or "FINISH" also match.
        return TextUtils.equals("delete", status) || TextUtils.equals("finish", status)
    }

    fun isPause(): Boolean {
        val status = this.status.lowercase()
        return TextUtils.equals("pause", status)
    }

    fun isRetry(): Boolean {
        val status = this.status.lowercase()
        return TextUtils.equals("retry", status)
    }

    fun isPortrait(): Boolean {
        // showType is compared as it stands, without lowercasing.
        return TextUtils.equals("9:16", jobDetails.showType)
    }

    fun isMeeting(): Boolean {
        val jobTag = this.jobTag.lowercase()
        return TextUtils.equals("meeting", jobTag)
    }

}
