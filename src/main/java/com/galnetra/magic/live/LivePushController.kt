/*
 * Wraps the Alibaba Cloud live pusher: it builds a 720p, 25 fps, back-camera push config, creates
 * the pusher from it, and exposes start, stop, pause, resume, camera and flash calls that forward
 * to the pusher and route exceptions to handleException. Touch events reach one of two gesture
 * detectors that turn taps into normalized focus points and pinches into stepwise zoom. The push
 * calls share the isSuspend flag, and starting or stopping a push also starts or stops a
 * background thread that feeds looping PCM audio from a file. inits must run before the pusher
 * calls do anything, and release nulls the pusher so later calls become no-ops.
 */
package com.galnetra.magic.live

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceView
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils

import com.alivc.live.pusher.AlivcFpsEnum
import com.alivc.live.pusher.AlivcLivePushCameraTypeEnum
import com.alivc.live.pusher.AlivcLivePushConfig
import com.alivc.live.pusher.AlivcLivePusher
import com.alivc.live.pusher.AlivcPreviewOrientationEnum
import com.alivc.live.pusher.AlivcQualityModeEnum
import com.alivc.live.pusher.AlivcResolutionEnum
import com.alivc.live.pusher.SurfaceStatus
import com.galnetra.magic.live.utils.handleException

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * 阿里云推流相关控制
 */

class LivePushController(private var mContext: Context?, private var isPortrait: Boolean) {

    private val TAG = "LivePushController"
    var mLivePusher: AlivcLivePusher? = null
    /**
     * Starts true, so the first start or pushSwitch begins pushing; start, stop and pushSwitch all
     * read and flip it.
     */
    private var isSuspend = true
    // 用来判断是否处理系统来电
    private var isCallRinging = false
    /**
     * Zoom level kept between scale events; it is clamped to at least 1.0 and at most the pusher's
     * maxZoom, and is truncated to an Int before reaching setZoom.
     */
    private var mScaleFactor = 1.0f
    /**
     * Preview size in pixels, set through setPreviewSize; while either is zero, taps do nothing
     * and focus math divides by it.
     */
    private var mPreviewWidth: Int = 0
    private var mPreviewHeight: Int = 0
    private var mAnimation: AnimationSet? = null
    private var mPushUrl: String? = ""
    private var mLivePushConfig: AlivcLivePushConfig? = null
    /**
     * Lets previewLive start the SDK preview only once, on the first call after construction.
     */
    private var mSurfaceStatus = SurfaceStatus.UNINITED
    private var mGestureDetector: GestureDetector? = null
    private var mScaleGestureDetector: ScaleGestureDetector? = null
    /**
     * Running total fed by updateCurrentFlow; nothing shown here resets it.
     */
    private var mCurrentFlows: Long = 0
    // 直播是否被强制关闭
    private var isForceClose = false
    /**
     * Loop flags read by the file-reading worker threads; clearing one ends that reader at its
     * next loop check.
     */
    private var isAudioThreadRunning: Boolean = false
    private var isVideoThreadRunning: Boolean = false
    interface OnAnimationCompleteListener {
        fun onAnimationComplete()
    }

    /**
     * 初始化推流控制器
     */
    fun inits() {
        // 创建配置类
        initPushConfig()
        //创建推流类
        mLivePusher = AlivcLivePusher()
        // The pusher's init takes the config, so initPushConfig has to run before this line; if
        // init throws, the error is handled and the detectors are still created.
        try {
            mLivePusher?.init(mContext, mLivePushConfig)
        }catch (e:IllegalArgumentException){
            handleException(e)
        }catch (e :IllegalStateException ){
            handleException(e)
        }
        initDetector()
    }

    /**
     * 初始化阿里云推流配置
     */
    private fun initPushConfig() {
        mLivePushConfig = AlivcLivePushConfig()

        // 设置视频分辨率
        mLivePushConfig!!.resolution = AlivcResolutionEnum.RESOLUTION_720P

        // 设置默认打开美颜
        mLivePushConfig!!.isBeautyOn = true
        //  设置帧率
        mLivePushConfig!!.fps = AlivcFpsEnum.FPS_25
        //  设置“流畅优先”模式
        mLivePushConfig!!.qualityMode = AlivcQualityModeEnum.QM_FLUENCY_FIRST

        // Orientation is written into the config here, before the pusher is built from it, because
        // it depends on the isPortrait flag given at construction.
        setPreviewOrientation()
        // 设置后置摄像头
        mLivePushConfig!!.cameraType = AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK
        // 设置空的投屏数据，需在创建推流对象之前调用
        AlivcLivePushConfig.setMediaProjectionPermissionResultData(null)


    }

    /**
     * 设置预览方向
     */
    private fun setPreviewOrientation() {
        val orientation: AlivcPreviewOrientationEnum =
                if (isPortrait)
                    AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT
                else
                    AlivcPreviewOrientationEnum.ORIENTATION_LANDSCAPE_HOME_RIGHT
        // An IllegalStateException is swallowed, and the config keeps whatever orientation it
        // already had.
        try {
            //设置推流预览的旋转方向
            mLivePushConfig!!.setPreviewOrientation(orientation)
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * 初始化点击对焦、双指缩放手势监听
     */
    private fun initDetector() {
        mGestureDetector = GestureDetector(mContext, object : GestureDetector.OnGestureListener {
            override fun onShowPress(e: MotionEvent) {
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // Until setPreviewSize has run, taps are consumed but do not focus, which avoids
                // dividing by zero.
                if (mPreviewWidth <= 0 || mPreviewHeight <= 0) {
                    return true
                }
                // Converts the tap into a fraction of the preview, e.g. a tap at (360, 640) on a
                // 720x1280 preview gives (0.5, 0.5).
                val x = e.x / mPreviewWidth
                val y = e.y / mPreviewHeight
                try {
                    //设置SDK相机聚焦点
                    mLivePusher?.focusCameraAtAdjustedPoint(x, y, true)
                } catch (e: IllegalStateException) {
                }

                return true
            }

            override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            override fun onLongPress(e: MotionEvent) {
            }

            override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                return false
            }

            // Returning true reports the down event as handled, so the rest of the gesture,
            // including the tap-up, is processed.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }
        })
        val context = mContext
        // Without a context no scale detector is made, and handleTouchEvent then ignores
        // multi-finger events.
        mScaleGestureDetector = if (context != null) {
            ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    if (mLivePusher != null) {
                        // Only the direction of the pinch is used. Spreading adds 0.5 per event
                        // and pinching removes 2.0. From 1.0, two spread events give 1.5 and 2.0,
                        // so setZoom receives 1 and then 2. One pinch event then gives 0.0, which
                        // is clamped back to 1.0.
                        if (detector.scaleFactor > 1) {
                            mScaleFactor += 0.5f
                        } else {
                            mScaleFactor -= 2.0f
                        }

                        if (mScaleFactor <= 1.0f) {
                            mScaleFactor = 1.0f
                        }

                        try {
                            // maxZoom is read from the pusher each time. Once the factor would
                            // pass it, the factor is pinned there and further spreading has no
                            // effect.
                            if (mScaleFactor >= mLivePusher!!.maxZoom) {
                                mScaleFactor = mLivePusher!!.maxZoom.toFloat()
                            }
                            mLivePusher!!.setZoom(mScaleFactor.toInt())
                        } catch (e: IllegalStateException) {
                        }



                    }
                    // Returning false means the detector does not treat the event as handled, so
                    // its scaleFactor keeps measuring from the last handled point and each move
                    // event still triggers one zoom step.
                    return false
                }

                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    return true
                }

                override fun onScaleEnd(detector: ScaleGestureDetector) {
                }
            })
        } else {
            null
        }

    }

    /**
     * Must be called before start or pushSwitch, since both pass mPushUrl to startPushAysnc and
     * the default is an empty string.
     */
    fun setPushUrl(pushUrl: String?) {
        mPushUrl = pushUrl
    }

    /**
     * 设置自动聚焦
     */
    fun setAutoFocus(isAutoFocus: Boolean) {
        try {
            mLivePusher?.setAutoFocus(isAutoFocus)
        } catch (e: Exception) {
            handleException(e)
        }

    }

    /**
     * 点击屏幕 调用此方法调节推流区域对焦
     */
    private fun setFocusArea(positionX: Float, positionY: Float) {
        try {
            mLivePusher?.focusCameraAtAdjustedPoint(positionX, positionY, true)
        } catch (e: Exception) {
            handleException(e)
        }

    }

    /**
     * 获得焦点区域 Left Top Right Bottom
     */
    fun getFocusArea(event: MotionEvent, size: Int, location: IntArray): IntArray {
        // Raw screen coordinates are used, so location (the preview's on-screen offset) is needed
        // to convert the vertical position.
        val touch_x = event.rawX.toInt()
        val touch_y = event.rawY.toInt()
        val half = size shr 1
        var left = touch_x - half
        // Returns the box as distances from each preview edge. With a 720-wide preview, size 100
        // and rawX 400, left is 350 and right is 720-350-100 = 270. rawX 20 clamps to left 0 and
        // right 620, and rawX 700 clamps to left 620 and right 0.
        var right = mPreviewWidth - left - size
        if (left <= 0) {
            left = 0
            right = mPreviewWidth - size
        } else if (touch_x + half >= mPreviewWidth) {
            left = mPreviewWidth - size
            right = 0
        }
        // 触摸点相对预览区域顶部的纵坐标
        val center_y = touch_y - location[1]
        var top = center_y - half
        var bottom = mPreviewHeight - top - size
        if (top <= 0) {
            top = 0
            bottom = mPreviewHeight - size
        } else if (center_y + half >= mPreviewHeight) {
            top = mPreviewHeight - size
            bottom = 0
        }
        // The focus point is the centre of the clamped box as a fraction of the preview, not the
        // raw touch point.
        setFocusArea((left + half).toFloat() / mPreviewWidth, (half + top).toFloat() / mPreviewHeight)
        return intArrayOf(left, top, right, bottom)
    }

    /**
     * 获取动画效果
     */
    fun getAnimation(listener: OnAnimationCompleteListener): AnimationSet {
        // The set is built once and cached, so only the listener from the first call is ever
        // notified; later listeners are ignored.
        if (mAnimation == null) {
            mAnimation = AnimationSet(true)
            val animationAlpha = AnimationUtils.loadAnimation(mContext, R.anim.focus_alpha)
            mAnimation!!.addAnimation(animationAlpha)
            // Waits 3000 ms before the alpha animation runs, so the focus indicator stays fully
            // visible for that time.
            mAnimation!!.startOffset = 3000
            mAnimation!!.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {

                }

                override fun onAnimationEnd(animation: Animation?) {
                    listener.onAnimationComplete()
                }

                override fun onAnimationRepeat(animation: Animation?) {

                }
            })
        }

        return mAnimation!!
    }

    /**
     * 前后置相机切换
     */
    fun switchCamera() {
        try {
            mLivePusher?.switchCamera()
        } catch (e: Exception) {
            handleException(e)
        }

    }

    /**
     * 设置闪光灯开关
     */
    fun setFlash(isLightOpen: Boolean) {
        try {
            mLivePusher?.setFlash(isLightOpen)
        } catch (e: Exception) {
            handleException(e)
        }

    }

    /**
     * 直播被强制关闭
     */
    fun setLiveForceClose() {
        // This flag and isCallRinging are only stored and returned here; callers decide how to act
        // on them.
        isForceClose = true
    }

    fun isLiveForceClose(): Boolean {
        return isForceClose
    }

    fun getLivePusher(): AlivcLivePusher? {
        return mLivePusher
    }



    /**
     * 更新当前流量(上传一次流增加)
     */
    fun updateCurrentFlow(codeRate: Int) {
        // codeRate is widened to Long before adding, so the total can grow past Int range.
        mCurrentFlows += codeRate.toLong()
    }

    /**
     * 当前流量
     */
    fun getCurrentFlow(): Long {
        return mCurrentFlows
    }

    /**
     * 推流是否暂停
     */
    fun isSuspend(): Boolean {
        return isSuspend
    }

    fun setCallRinging(isCallRinging: Boolean) {
        this.isCallRinging = isCallRinging
    }

    fun isCallRinging(): Boolean {
        return isCallRinging
    }

    /**
     * 恢复推流
     */
    fun onResume() {
        try {
            mLivePusher?.resume()
        } catch (e: IllegalStateException) {
            handleException(e)
        } catch (e: IllegalArgumentException) {
            handleException(e)
        }

    }

    /**
     * 暂停推流
     */
    fun onPause() {
        try {
            mLivePusher?.pause()
        } catch (e: IllegalStateException) {
            handleException(e)
        }

    }

    /**
     * 设置手机预览区域大小
     */
    fun setPreviewSize(width: Int, height: Int) {
        this.mPreviewWidth = width
        this.mPreviewHeight = height
    }

    /**
     * 处理对屏幕推流区域的触摸事件
     */
    fun handleTouchEvent(event: MotionEvent?, isSingle: Boolean) {
        // The caller picks the detector: single-finger events go to tap focus and the rest go to
        // pinch zoom.
        if (isSingle) {
            if (event != null && mGestureDetector != null) {
                mGestureDetector!!.onTouchEvent(event)
            }
        } else {
            if (event != null && mScaleGestureDetector != null) {
                mScaleGestureDetector!!.onTouchEvent(event)
            }
        }
    }

    /**
     * 开启预览
     */
    fun previewLive(surfaceView: SurfaceView?) {
        //调用sdk接口开启预览
        if (mSurfaceStatus == SurfaceStatus.UNINITED) {
            // The status is set before the SDK call, so a failing startPreviewAysnc is not retried
            // on a later call.
            mSurfaceStatus = SurfaceStatus.CREATED
            if (mLivePushConfig != null && mContext != null) {
                try {
                    mLivePusher?.startPreviewAysnc(surfaceView)
                    // Only when the config uses an external main stream is video fed from a file
                    // rather than the camera.
                    if (mLivePushConfig!!.isExternMainStream){
                        startYUV()
                    }
                } catch (e: IllegalArgumentException) {
                    handleException(e)
                } catch (e: IllegalStateException) {
                    handleException(e)
                }

            }
        } else if (mSurfaceStatus == SurfaceStatus.DESTROYED) { //surface销毁后重新创建
            // A recreated surface only changes the status; no preview call is made on this path.
            mSurfaceStatus = SurfaceStatus.RECREATED

        }
    }

    /**
     * 跟新Surface状态
     */
    fun updateSurfaceState(status: SurfaceStatus) {
        mSurfaceStatus = status
    }

    /**
     * 暂停/开始切换推流
     */
    fun pushSwitch() {
        // The flag is flipped before the SDK call, so if the call throws, isSuspend already
        // reports the new state.
        isSuspend = !isSuspend
        try {
            if (isSuspend) {
                //暂停推流
                mLivePusher?.stopPush()
                // Stopping the push also ends the PCM reader thread, and starting the push
                // launches a new one.
                stopPcm()
            } else {
                //开始推流
                mLivePusher?.startPushAysnc(mPushUrl)
                startPcm()
            }
        } catch (e: Exception) {
            handleException(e)
        }

    }

    /**
     * 开始推流
     */
    fun start() {
        if (isSuspend) {
            isSuspend = false
            try {
                mLivePusher?.startPushAysnc(mPushUrl)
                startPcm()
            } catch (e: Exception) {
                handleException(e)
            }

        }
    }

    /**
     * 停止推流
     */
    fun stop() {
        if (!isSuspend) {
            // Sets isSuspend back to true, the same value start checks, so start and stop
            // alternate and repeated calls do nothing.
            isSuspend = !isSuspend
            try {
                mLivePusher?.stopPush() //停止推流
                stopPcm()
            } catch (e: Exception) {
                handleException(e)
            }

        }
    }

    /**
     * 销毁推流对象
     */
    fun release() {
        try {
            mLivePusher?.destroy()
        } catch (e: IllegalStateException) {
            handleException(e)
        }

        // The cached animation is cancelled, but the reference is kept, so a later getAnimation
        // returns the same set.
        if (mAnimation != null) {
            mAnimation!!.cancel()
        }
        mLivePushConfig = null
        // After this, each pusher call through the safe-call operator does nothing, and touch
        // events are dropped because both detectors are null.
        mLivePusher = null
        mGestureDetector = null
        mScaleGestureDetector = null
    }




    /**
     * 测试推视频数据
     */
    fun startYUV() {
        val threadFactory = object : ThreadFactory {
            private val threadCount = AtomicInteger(0)

            override fun newThread(r: Runnable): Thread {
                val mThread = Thread(r)
                mThread.name = "LivePushController-readYUV-Thread" + threadCount.getAndIncrement()
                return mThread
            }
        }
        // Each call builds a new single-thread executor, shut down once its one task is queued.
        // Calling this twice starts a second reader that shares the same running flag.
        val executor = ScheduledThreadPoolExecutor(1, threadFactory)
        executor.execute {
            try {
                // The one-second delay gives the preview started just before in previewLive time
                // to come up before frames arrive.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                handleException(e)
            }

            isVideoThreadRunning = true
            var fis: FileInputStream? = null
            try {
                val video = File(SD_ASSETS_DIR + "capture0.yuv")
                fis = FileInputStream(video)
                // One frame at 1.5 bytes per pixel for 1280x720 is 1,382,400 bytes, and the same
                // size is passed as the data length below.
                val buffer = ByteArray(1280 * 720 * 3/2)
                var len = fis.read(buffer)
                while (len > 0 && isVideoThreadRunning) {
                    // Timestamps are System.nanoTime divided by 1000, i.e. microseconds, which
                    // matches the audio reader.
                    mLivePusher?.inputStreamVideoData(buffer, 720, 1280, 720, 1280 * 720 * 3/2, System.nanoTime() / 1000, 0)
                    try {
                        // Sleeping 40 ms between frames gives about 25 frames per second, in line
                        // with the FPS_25 setting.
                        Thread.sleep(40)
                    } catch (e: InterruptedException) {
                        handleException(e)
                    }

                    len = fis!!.read(buffer)

                    // At the end of the file it is reopened and read from the start, so the video
                    // loops until isVideoThreadRunning is cleared.
                    if (len <= 0) {
                        fis!!.close()
                        fis = FileInputStream(video)
                        len = fis.read(buffer)
                    }
                }
                // Reached when the loop ends, either because the flag was cleared or because a
                // read returned nothing after a reopen.
                isVideoThreadRunning = false
            } catch (e: IOException) {
                handleException(e)
            } finally {
                fis?.close()
            }
        }
        executor.shutdown()
    }


    /**
     * 测试推音频数据
     */
    private fun startPcm() {
        val threadFactory = object : ThreadFactory {
            private val threadCount = AtomicInteger(0)

            override fun newThread(r: Runnable): Thread {
                val mThread = Thread(r)
                mThread.name = "LivePushController-readPCM-Thread" + threadCount.getAndIncrement()
                return mThread
            }
        }
        // Each call builds a single-thread executor and shuts it down right after queuing, so the
        // queued task still runs and the thread then exits.
        val executor = ScheduledThreadPoolExecutor(1, threadFactory)
        executor.execute {
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                handleException(e)
            }

            // Set only after the one-second delay. A stopPcm that comes during that delay is
            // overwritten, and that reader then runs.
            isAudioThreadRunning = true
            var fis: FileInputStream? = null
            var startTime = System.nanoTime() / 1000
            try {
                val audio = File(SD_ASSETS_DIR + "441.pcm")
                fis = FileInputStream(audio)
                // 2048 bytes of 16-bit mono 44100 Hz audio is about 23.2 ms, since one second is
                // 44100 * 2 = 88200 bytes.
                val chunkSize = 2048
                val buffer = ByteArray(chunkSize)
                var len = fis.read(buffer, 0, chunkSize)
                var pushedBytes = 0
                var expectPts: Long = 0
                var pushTime: Long = 0
                while (len > 0 && isAudioThreadRunning) {
                    pushTime = System.nanoTime() / 1000
                    mLivePusher?.inputStreamAudioData(buffer, len, 44100, 1, pushTime)
                    pushedBytes += len
                    // Media time pushed so far in microseconds, e.g. after 10 chunks (20480 bytes)
                    // it is 1,000,000 * 20480 / 88200 ≈ 232,199.
                    expectPts = 1000L * 1000 * pushedBytes / (44100 * (16 / 8) * 1)
                    // If pushed audio runs more than 50 ms ahead of wall time since startTime, the
                    // thread sleeps 45 ms so the rate stays close to real time.
                    if (expectPts - 50 * 1000 > pushTime - startTime) { //超前超过50ms时休眠45ms
                        try {
                            Thread.sleep(45)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }

                    }
                    len = fis!!.read(buffer)
                    // A read shorter than one chunk reopens the file and reads from its start, so
                    // the audio loops while the flag is set.
                    if (len < chunkSize) {
                        fis!!.close()
                        fis = FileInputStream(audio)
                        len = fis.read(buffer)
                    }
                    try {
                        // A 3 ms pause after every chunk, in addition to the pacing sleep above.
                        Thread.sleep(3)
                    } catch (e: InterruptedException) {
                        handleException(e)
                    }


                }
                isAudioThreadRunning = false
            } catch (e: IOException) {
                handleException(e)
            } finally {
                fis?.close()
            }
        }
        executor.shutdown()
    }

    /**
     * 关闭推PCM音频流线程
     */
    private fun stopPcm() {
        // Only clears the flag; the reader notices on its next loop check, after finishing any
        // sleep it is in.
        isAudioThreadRunning = false

    }
}
