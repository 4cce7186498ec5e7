/*
 * Wraps blocking Flutter requests for live-job actions and decodes each JSON reply with Gson into
 * a TransferResponse. An empty reply, which flutterRequest returns on timeout, becomes a failed
 * response and is not parsed.
 */
package com.galnetra.magic.live.transfer.network

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galnetra.magic.live.model.LiveStatusData
import com.galnetra.magic.live.transfer.FlutterRequestTransfer

object LiveRequest {

    fun stopLive(jobId: Long): TransferResponse<Boolean> = stop("stopLive", jobId)

    fun stopMeet(jobId: Long): TransferResponse<Boolean> = stop("stopMeet", jobId)

    /**
     * stopLive and stopMeet share this path and differ only in the method name sent to Dart, with
     * jobId as the single argument.
     */
    private fun stop(method: String, jobId: Long): TransferResponse<Boolean> {
        val result = FlutterRequestTransfer.flutterRequest(method, mapOf("jobId" to jobId))
        if (TextUtils.isEmpty(result)) {
            return TransferResponse<Boolean>().apply {
                success = false
                msg = "网络超时"
                data = false
            }
        }

        // The anonymous TypeToken keeps the generic Boolean argument, so Gson builds data with
        // that type.
        return Gson().fromJson(
            result,
            object : TypeToken<TransferResponse<Boolean>>() {}.type
        )
    }

    fun checkPushUrlState(jobId: Long): TransferResponse<LiveStatusData> {
        val result = FlutterRequestTransfer.flutterRequest("checkPushUrlState", mapOf("jobId" to jobId))

        // Unlike stop, the timeout response here leaves data unset.
        if (TextUtils.isEmpty(result)) {
            return TransferResponse<LiveStatusData>().apply {
                success = false
                msg = "timeout"
            }
        }

        return Gson().fromJson(
            result,
            object : TypeToken<TransferResponse<LiveStatusData>>() {}.type
        )
    }


}
