/*
 * Adapts one AlivcLivePusher's callbacks into the smaller OnLivePushListener interface and hosts
 * the face-detection and beauty filter objects that the pusher drives. The expected order is to
 * construct with a context, call attachLivePusher, then call setListener, which registers this one
 * object for all five callback roles. The filter objects exist only between the pusher's create
 * and destroy callbacks; outside that window the process calls fall back to 0 or to the unchanged
 * input texture. Push events become localized state strings plus a pushing flag.
 */
package com.galnetra.magic.live

import android.content.Context
import com.alivc.component.custom.AlivcLivePushCustomDetect
import com.alivc.component.custom.AlivcLivePushCustomFilter
import com.alivc.live.detect.TaoFaceFilter
import com.alivc.live.filter.TaoBeautyFilter
import com.alivc.live.pusher.AlivcLivePushError
import com.alivc.live.pusher.AlivcLivePushErrorListener
import com.alivc.live.pusher.AlivcLivePushInfoListener
import com.alivc.live.pusher.AlivcLivePushNetworkListener
import com.alivc.live.pusher.AlivcLivePusher

class LivePushListenerHelper(context: Context?) : AlivcLivePushCustomDetect, AlivcLivePushCustomFilter,
    AlivcLivePushInfoListener, AlivcLivePushErrorListener,
    AlivcLivePushNetworkListener {

    /**
     * Created in customFilterCreate and nulled in customFilterDestroy, so it is null whenever the
     * pusher has no active custom filter.
     */
    private var mTaoBeautyFilter : TaoBeautyFilter? = null
    /**
     * Created in customDetectCreate and nulled in customDetectDestroy; it is built with mContext,
     * so the context must be available by then.
     */
    private var mTaoFaceFilter : TaoFaceFilter? = null

    private var mListener: OnLivePushListener? = null
    private var mLivePusher: AlivcLivePusher? = null

    /**
     * Used both to build the face filter and to resolve the state strings; when it is null, every
     * onStateChanged call receives null.
     */
    private var mContext: Context? = null

    /**
     * Handed back to the pusher from onPushURLAuthenticationOverdue, so it should be set before
     * pushing starts.
     */
    private var mPushUrl: String? = null

    init {
        mContext = context
    }

    fun attachLivePusher(livePusher: AlivcLivePusher?) {
        mLivePusher = livePusher
    }

    /**
     * Only drops the reference; the listeners already registered on the pusher by setListener stay
     * in place.
     */
    fun detachLivePusher() {
        mLivePusher = null
    }

    fun setPushUrl(pushUrl: String) {
        mPushUrl = pushUrl
    }

    /**
     * Every call is null-safe, so calling this before attachLivePusher silently registers nothing.
     */
    fun setListener() {
        mLivePusher?.setCustomDetect(this)
        mLivePusher?.setCustomFilter(this)
        mLivePusher?.setLivePushInfoListener(this)
        mLivePusher?.setLivePushErrorListener(this)
        mLivePusher?.setLivePushNetworkListener(this)
    }

    /**
     * Holds a single listener, and a later call replaces the earlier one; events arriving before
     * this is set are dropped.
     */
    fun setOnLivePushListener(listener: OnLivePushListener) {
        mListener = listener
    }

    interface OnLivePushListener {

        fun onSystemError(pusher: AlivcLivePusher?, error: AlivcLivePushError?)

        fun onSDKError(pusher: AlivcLivePusher?, error: AlivcLivePushError?)

        fun onRealTimeCodeRate(codeRate: Int)

        fun onStateChanged(stateMsg: String?)

        fun onPushStateChanged(isPushing: Boolean)

    }

    override fun customDetectCreate() {
        mTaoFaceFilter = TaoFaceFilter(mContext)
        mTaoFaceFilter?.customDetectCreate()
    }

    /**
     * Returns 0L when no face filter exists, for example before customDetectCreate has run or
     * after customDetectDestroy.
     */
    override fun customDetectProcess(p0: Long, p1: Int, p2: Int, p3: Int, p4: Int, p5: Long): Long {
        return mTaoFaceFilter?.customDetectProcess(p0, p1, p2, p3, p4, p5) ?: 0L
    }

    override fun customDetectDestroy() {
        mTaoFaceFilter?.customDetectDestroy()
        mTaoFaceFilter = null
    }

    override fun customFilterCreate() {
        mTaoBeautyFilter = TaoBeautyFilter()
        mTaoBeautyFilter?.customFilterCreate()
    }

    override fun customFilterSwitch(on: Boolean) {
        mTaoBeautyFilter?.customFilterSwitch(on)
    }

    override fun customFilterProcess(inputTexture: Int, textureWidth: Int, textureHeight: Int, extra: Long): Int {
        // Without a beauty filter the input texture is passed through unchanged
        return mTaoBeautyFilter?.customFilterProcess(inputTexture, textureWidth, textureHeight, extra) ?: inputTexture
    }

    /**
     * The seven beauty parameters are forwarded in the same order; they are lost if no filter has
     * been created yet.
     */
    override fun customFilterUpdateParam(
        fSkinSmooth: Float,
        fWhiten: Float,
        fWholeFacePink: Float,
        fThinFaceHorizontal: Float,
        fCheekPink: Float,
        fShortenFaceVertical: Float,
        fBigEye: Float
    ) {
        mTaoBeautyFilter?.customFilterUpdateParam(fSkinSmooth, fWhiten, fWholeFacePink, fThinFaceHorizontal, fCheekPink, fShortenFaceVertical, fBigEye)
    }

    override fun customFilterDestroy() {
        mTaoBeautyFilter?.customFilterDestroy()
        mTaoBeautyFilter = null
    }

    override fun onPreviewStarted(p0: AlivcLivePusher?) {

    }

    override fun onFirstAVFramePushed(p0: AlivcLivePusher?) {

    }

    /**
     * Reports the same text resource as a pause and marks the stream as not pushing.
     */
    override fun onPushStoped(p0: AlivcLivePusher?) {
        mListener?.onStateChanged(mContext?.getString(R.string.live_module_live_pause))
        mListener?.onPushStateChanged(false)
    }

    override fun onPushPauesed(p0: AlivcLivePusher?) {
        mListener?.onStateChanged(mContext?.getString(R.string.live_module_live_pause))
        mListener?.onPushStateChanged(false)
    }

    override fun onNetworkPoor(p0: AlivcLivePusher?) {
        mListener?.onStateChanged(mContext?.getString(R.string.live_module_live_network_weak))
    }

    override fun onSDKError(p0: AlivcLivePusher?, p1: AlivcLivePushError?) {
        mListener?.onSDKError(p0, p1)
    }

    override fun onPacketsLost(p0: AlivcLivePusher?) {

    }

    /**
     * Only the current bitrate reaches the listener; the target bitrate is ignored.
     */
    override fun onAdjustBitRate(p0: AlivcLivePusher?, curBr: Int, targetBr: Int) {
        mListener?.onRealTimeCodeRate(curBr)
    }

    /**
     * Returns the stored URL unchanged, so the pusher keeps using the address given to setPushUrl.
     */
    override fun onPushURLAuthenticationOverdue(p0: AlivcLivePusher?): String {
        return mPushUrl!!
    }

    override fun onSystemError(p0: AlivcLivePusher?, p1: AlivcLivePushError?) {
        mListener?.onSystemError(p0, p1)
    }

    override fun onReconnectFail(p0: AlivcLivePusher?) {
        mListener?.onStateChanged(mContext?.getString(R.string.live_module_live_network_reconnect_fail))
        mListener?.onPushStateChanged(false)
    }

    override fun onConnectFail(p0: AlivcLivePusher?) {

    }

    override fun onAdjustFps(p0: AlivcLivePusher?, p1: Int, p2: Int) {

    }

    override fun onSendMessage(p0: AlivcLivePusher?) {

    }

    override fun onConnectionLost(p0: AlivcLivePusher?) {
        mListener?.onStateChanged(mContext?.getString(R.string.live_module_live_network_disconnection))
        mListener?.onPushStateChanged(false)
    }

    override fun onDropFrame(p0: AlivcLivePusher?, p1: Int, p2: Int) {

    }

    override fun onPushRestarted(p0: AlivcLivePusher?) {

    }

    override fun onReconnectStart(p0: AlivcLivePusher?) {

    }

    override fun onFirstFramePreviewed(p0: AlivcLivePusher?) {

    }

    override fun onSendDataTimeout(p0: AlivcLivePusher?) {

    }

    /**
     * Sends two state messages in a row, the live text and then the reconnect-success text, so the
     * listener ends on the latter; the pushing flag is left unchanged.
     */
    override fun onReconnectSucceed(p0: AlivcLivePusher?) {
        mListener?.onStateChanged(mContext?.getString(R.string.live_module_live))
        mListener?.onStateChanged(mContext?.getString(R.string.live_module_live_reconnect_success))
    }

    /**
     * This callback and onPushResumed are the only ones that report pushing as true; stop, pause,
     * reconnect failure and connection loss report false.
     */
    override fun onPushStarted(p0: AlivcLivePusher?) {
        mListener?.onStateChanged(mContext?.getString(R.string.live_module_live))
        mListener?.onPushStateChanged(true)
    }

    override fun onPreviewStoped(p0: AlivcLivePusher?) {

    }

    /**
     * Updates only the state text; the pushing flag stays at whatever it was last set to.
     */
    override fun onNetworkRecovery(p0: AlivcLivePusher?) {
        mListener?.onStateChanged(mContext?.getString(R.string.live_module_live))
    }

    override fun onPushResumed(p0: AlivcLivePusher?) {
        mListener?.onStateChanged(mContext?.getString(R.string.live_module_live))
        mListener?.onPushStateChanged(true)
    }

}
