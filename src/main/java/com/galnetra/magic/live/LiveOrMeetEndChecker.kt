/*
 * Reads the saved job id from preferences and sends an asynchronous state check for it. If the
 * answer has data that is not finished, it shows the resume dialog. The dialog either starts
 * LivePushActivity with the orientation, push URL, job id and meeting flag from that answer, or
 * stores -1 so the job is not offered again.
 */
package com.galnetra.magic.live

import android.app.Activity
import android.content.Intent
import com.galnetra.magic.live.base.BaseResponseHandleCallback
import com.galnetra.magic.live.data.LivePushRequestHandler
import com.galnetra.magic.live.dialogs.ResumeLiveDialog
import com.galnetra.magic.live.model.LiveStatusData
import com.galnetra.magic.live.preferences.PreferencesHelper
import com.galnetra.magic.live.transfer.network.TransferResponse

/**
 * On app start: a live (or meeting) left unfinished is offered to be resumed.
 */
class LiveOrMeetEndChecker(private val mActivity: Activity) {

    /**
     * Asks Flutter for the state of the saved job; if it is not finished, ResumeLiveDialog offers
     * to reopen it (OK) or to forget it (cancel).
     */
    fun checkLastJobisEnd() {
        val jobId = PreferencesHelper.getJobId(mActivity)
        // -1 means no saved job; the same value is written back when the user declines.
        if (jobId == -1L) return
        val requestHandler = LivePushRequestHandler()
        requestHandler.setCheckResponseCallback(object :
            BaseResponseHandleCallback<TransferResponse<LiveStatusData>> {
            override fun loadSuccess(data: TransferResponse<LiveStatusData>?) {
                // An answer without data is ignored, as are failures and exceptions below, so the
                // check stays silent when no status comes back.
                val status = data?.data ?: return
                if (!status.isFinish()) showResumeDialog(jobId, status)
            }

            override fun loadFail(msg: String?) {}
            override fun loadException(e: Throwable?) {}
            override fun showLoading() {}
        })
        // The callback is set before this call because the answer arrives only through it.
        requestHandler.checkPushUrlState(jobId)
    }

    private fun showResumeDialog(jobId: Long, status: LiveStatusData) {
        val dialog = ResumeLiveDialog(mActivity)
        dialog.setTitle(mActivity.getString(R.string.live_module_resume_live_title))
        dialog.setMessage(mActivity.getString(R.string.live_module_resume_live_msg))
        dialog.setOnDialogClickListener(object : ResumeLiveDialog.OnDialogClickListener {
            override fun onDialogClick(isOk: Boolean) {
                if (isOk) {
                    val intent = Intent(mActivity, LivePushActivity::class.java)
                    intent.putExtra(KEY_ORIENTATION, status.isPortrait())
                    intent.putExtra(KEY_PUSH_URL, status.jobDetails.pushUrl)
                    intent.putExtra(KEY_ID, jobId)
                    intent.putExtra(KEY_MEET_FLAG, status.isMeeting())
                    mActivity.startActivity(intent)
                } else {
                    // Declining forgets the job, so the next start makes no request for it.
                    PreferencesHelper.saveJobId(-1, mActivity)
                }
            }
        })
        dialog.show()
    }
}
