/*
 * Runs live-stream server requests off the main thread with RxJava and hands results to callbacks
 * on the main thread. The callbacks must be registered through the setters first. Stopping a live
 * and stopping a meeting share one pipeline: it signals loading, then success, failure or
 * exception on the matching callback. The status check has its own callback and signals no
 * loading. When a callback is unset, its events are dropped without notice.
 */
package com.galnetra.magic.live.data

import com.galnetra.magic.live.base.BaseResponseHandleCallback
import com.galnetra.magic.live.model.LiveStatusData
import com.galnetra.magic.live.transfer.network.LiveRequest
import com.galnetra.magic.live.transfer.network.TransferResponse
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class LivePushRequestHandler {

    /**
     * Each setter overwrites the previous callback of its kind; only one per request type is held.
     */
    private var mCheckCallback: BaseResponseHandleCallback<TransferResponse<LiveStatusData>>? = null
    private var mStopLiveCallback: BaseResponseHandleCallback<TransferResponse<Boolean>>? = null
    private var mStopMeetCallback: BaseResponseHandleCallback<TransferResponse<Boolean>>? = null

    /**
     * 停止会议推流回调
     */
    fun setOnStopMeetCallback(callback: BaseResponseHandleCallback<TransferResponse<Boolean>>) {
        this.mStopMeetCallback = callback
    }

    /**
     * 停止直播回调
     */
    fun setOnStopLiveCallback(callback: BaseResponseHandleCallback<TransferResponse<Boolean>>) {
        this.mStopLiveCallback = callback
    }

    /**
     * 检测状态回调
     */
    fun setCheckResponseCallback(callback: BaseResponseHandleCallback<TransferResponse<LiveStatusData>>) {
        this.mCheckCallback = callback
    }

    /*停止直播*/
    fun stopLive(jobId: Long) = stop({ LiveRequest.stopLive(jobId) }, { mStopLiveCallback })

    /*停止会议*/
    fun stopMeet(jobId: Long) = stop({ LiveRequest.stopMeet(jobId) }, { mStopMeetCallback })

    /**
     * The callback is passed as a lambda, so it is read when each event fires, not when stop is
     * called. A callback set after the call starts still gets the later events.
     */
    private fun stop(
        request: () -> TransferResponse<Boolean>,
        callback: () -> BaseResponseHandleCallback<TransferResponse<Boolean>>?
    ) {
        // Single.just(1) is only a trigger. The first observeOn moves the blocking request onto a
        // new thread, and the second brings the result back to the main thread for UI callbacks.
        Single.just(1)
            .observeOn(Schedulers.newThread())
            .map { request() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<TransferResponse<Boolean>> {
                override fun onSuccess(t: TransferResponse<Boolean>) {
                    // A response that arrives but has isSuccess false goes to loadFail with the
                    // server's msg. An exception thrown by the request goes to onError instead.
                    if (t.isSuccess) {
                        callback()?.loadSuccess(t)
                    } else {
                        callback()?.loadFail(t.msg)
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    // onSubscribe runs at subscribe time on the calling thread, before the
                    // request, so showLoading runs on whatever thread called stopLive or stopMeet.
                    callback()?.showLoading()
                }

                override fun onError(e: Throwable) {
                    callback()?.loadException(e)
                }
            })
    }

    /*检测直播推流状态*/
    fun checkPushUrlState(jobId: Long) {
        // Unlike stop, this uses the io scheduler. It reads mCheckCallback directly in each
        // observer method, which is also at event time.
        Single.just(1)
            .observeOn(Schedulers.io())
            .map {
                LiveRequest.checkPushUrlState(jobId)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<TransferResponse<LiveStatusData>> {
                override fun onSuccess(t: TransferResponse<LiveStatusData>) {
                    if (t.isSuccess) {
                        mCheckCallback?.loadSuccess(t)
                    } else {
                        mCheckCallback?.loadFail(t.msg)
                    }
                }

                override fun onError(e: Throwable) {
                    mCheckCallback?.loadException(e)
                }

                // No loading state is signalled for status checks.
                override fun onSubscribe(d: Disposable) {

                }
            })
    }
}
