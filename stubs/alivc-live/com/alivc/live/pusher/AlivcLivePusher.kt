// Stand-in for the Aliyun live pusher SDK (not served by any registry; the real one drives the
// camera, encoder and a streaming server). This one keeps the pusher's state (status, push URL,
// camera, flash, focus, zoom) and reports each change to the listeners as a pusher would; it sends
// no video.
package com.alivc.live.pusher

import android.content.Context
import android.view.SurfaceView
import com.alivc.component.custom.AlivcLivePushCustomDetect
import com.alivc.component.custom.AlivcLivePushCustomFilter

class AlivcLivePusher {
    private var config: AlivcLivePushConfig? = null
    private var status = AlivcLivePushStats.IDLE
    private var previewing = false
    private var customDetect: AlivcLivePushCustomDetect? = null
    private var customFilter: AlivcLivePushCustomFilter? = null
    var infoListener: AlivcLivePushInfoListener? = null
        private set
    var errorListener: AlivcLivePushErrorListener? = null
        private set
    var networkListener: AlivcLivePushNetworkListener? = null
        private set
    var pushUrl: String? = null
        private set
    var cameraType = AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK
        private set
    var isFlashOn = false
        private set
    var isAutoFocus = true
        private set
    var focusX = 0f
        private set
    var focusY = 0f
        private set
    var zoom = 0
        private set
    /** The stand-in camera's zoom range is 0..maxZoom. */
    val maxZoom: Int = 4
    var pushedBytes = 0L
        private set

    fun init(context: Context?, config: AlivcLivePushConfig?) {
        if (context == null || config == null) throw IllegalArgumentException("context and config are required")
        if (status != AlivcLivePushStats.IDLE) throw IllegalStateException("init in $status")
        this.config = config
        cameraType = config.cameraType
        status = AlivcLivePushStats.INITIALIZED
    }

    private fun check(vararg allowed: AlivcLivePushStats) {
        if (status !in allowed) throw IllegalStateException("not allowed in $status")
    }

    private val live = arrayOf(AlivcLivePushStats.INITIALIZED, AlivcLivePushStats.PREVIEWED,
        AlivcLivePushStats.PUSHED, AlivcLivePushStats.PAUSED)

    fun getCurrentStatus(): AlivcLivePushStats = status

    fun setCustomDetect(detect: AlivcLivePushCustomDetect?) { customDetect = detect }
    fun setCustomFilter(filter: AlivcLivePushCustomFilter?) { customFilter = filter }
    fun setLivePushInfoListener(listener: AlivcLivePushInfoListener?) { infoListener = listener }
    fun setLivePushErrorListener(listener: AlivcLivePushErrorListener?) { errorListener = listener }
    fun setLivePushNetworkListener(listener: AlivcLivePushNetworkListener?) { networkListener = listener }

    fun startPreviewAysnc(surfaceView: SurfaceView?) {
        check(*live)
        if (previewing) throw IllegalStateException("already previewing")
        if (surfaceView == null) throw IllegalArgumentException("no surface")
        if (status == AlivcLivePushStats.INITIALIZED) status = AlivcLivePushStats.PREVIEWED
        previewing = true
        customDetect?.customDetectCreate()
        customFilter?.customFilterCreate()
        customFilter?.customFilterSwitch(config?.isBeautyOn == true)
        infoListener?.onPreviewStarted(this)
        infoListener?.onFirstFramePreviewed(this)
    }

    /**
     * In this stub, startPushAysnc runs startPush synchronously, so onPushStarted fires on the
     * calling thread before the call returns. The real pusher's async variant returns at once and
     * reports the started push later through the listener.
     */
    fun startPushAysnc(url: String?) {
        startPush(url)
    }

    fun startPush(url: String?) {
        check(AlivcLivePushStats.INITIALIZED, AlivcLivePushStats.PREVIEWED)
        if (url.isNullOrEmpty()) throw IllegalArgumentException("empty push url")
        pushUrl = url
        status = AlivcLivePushStats.PUSHED
        infoListener?.onPushStarted(this)
    }

    fun stopPush() {
        check(AlivcLivePushStats.PUSHED, AlivcLivePushStats.PAUSED)
        status = if (previewing) AlivcLivePushStats.PREVIEWED else AlivcLivePushStats.INITIALIZED
        infoListener?.onPushStoped(this)
    }

    fun pause() {
        check(*live)
        if (status == AlivcLivePushStats.PUSHED) {
            status = AlivcLivePushStats.PAUSED
            infoListener?.onPushPauesed(this)
        }
    }

    fun resume() {
        check(*live)
        if (status == AlivcLivePushStats.PAUSED) {
            status = AlivcLivePushStats.PUSHED
            infoListener?.onPushResumed(this)
        }
    }

    /** Reconnects a running push to url; the stand-in's server always takes it back. */
    fun reconnectPushAsync(url: String?) {
        check(AlivcLivePushStats.PUSHED, AlivcLivePushStats.PAUSED)
        if (url.isNullOrEmpty()) throw IllegalArgumentException("empty push url")
        networkListener?.onReconnectStart(this)
        pushUrl = url
        networkListener?.onReconnectSucceed(this)
    }

    fun switchCamera() {
        check(*live)
        cameraType = if (cameraType == AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK)
            AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT else AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK
        // the front camera has no flash
        if (cameraType == AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT) isFlashOn = false
    }

    fun setFlash(on: Boolean) {
        check(*live)
        isFlashOn = on && cameraType == AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK
    }

    fun setAutoFocus(autoFocus: Boolean) {
        check(*live)
        isAutoFocus = autoFocus
    }

    fun focusCameraAtAdjustedPoint(x: Float, y: Float, autoFocus: Boolean) {
        check(*live)
        focusX = x
        focusY = y
        isAutoFocus = autoFocus
    }

    fun setZoom(zoom: Int) {
        check(*live)
        if (zoom < 0 || zoom > maxZoom) throw IllegalArgumentException("zoom $zoom outside 0..$maxZoom")
        this.zoom = zoom
    }

    fun inputStreamVideoData(data: ByteArray, width: Int, height: Int, stride: Int, size: Int, pts: Long, rotation: Int) {
        if (status == AlivcLivePushStats.PUSHED) pushedBytes += size
    }

    fun inputStreamAudioData(data: ByteArray, size: Int, sampleRate: Int, channels: Int, pts: Long) {
        if (status == AlivcLivePushStats.PUSHED) pushedBytes += size
    }

    fun destroy() {
        if (status == AlivcLivePushStats.PUSHED || status == AlivcLivePushStats.PAUSED) stopPush()
        if (previewing) {
            previewing = false
            customDetect?.customDetectDestroy()
            customFilter?.customFilterDestroy()
            infoListener?.onPreviewStoped(this)
        }
        status = AlivcLivePushStats.DESTROYED
        infoListener = null
        errorListener = null
        networkListener = null
    }
}
