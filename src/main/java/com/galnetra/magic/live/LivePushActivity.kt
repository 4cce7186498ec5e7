/*
 * Runs a camera live stream: it reads the orientation, push URL, live id and meet flag from the
 * launching intent, builds a LivePushController, and starts pushing one second after creation.
 * While the screen is resumed, a main-thread Handler asks the server every five seconds whether
 * the live still exists, and retries startPush until the pusher reports PUSHED. Pusher callbacks
 * arrive through LivePushListenerHelper and update the bitrate, flow, state and error views on the
 * UI thread. Closing goes through LiveCloseDialog, and then through a stop-live or stop-meet
 * request whose server answer ends the activity; a forced close from the server skips that
 * request. onDestroy undoes the receiver, phone-state and pusher set-up made in onCreate.
 */
package com.galnetra.magic.live

import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.alivc.live.pusher.AlivcLivePushCameraTypeEnum
import com.alivc.live.pusher.AlivcLivePushError
import com.alivc.live.pusher.AlivcLivePushStats
import com.alivc.live.pusher.AlivcLivePusher
import com.alivc.live.pusher.SurfaceStatus
import com.galnetra.magic.live.base.BaseResponseHandleCallback
import com.galnetra.magic.live.data.LivePushRequestHandler
import com.galnetra.magic.live.dialogs.LiveCloseDialog
import com.galnetra.magic.live.manager.ProgressDialogManager
import com.galnetra.magic.live.model.LiveStatusData
import com.galnetra.magic.live.preferences.PreferencesHelper
import com.galnetra.magic.live.statistics.startLiveStatistics
import com.galnetra.magic.live.statistics.stopLiveStatistics
import com.galnetra.magic.live.transfer.network.TransferResponse
import com.galnetra.magic.live.utils.NO_NETWORK
import com.galnetra.magic.live.utils.formatSize
import com.galnetra.magic.live.utils.getAPNType
import com.galnetra.magic.live.utils.getWindowHeight
import com.galnetra.magic.live.utils.getWindowWidth
import com.galnetra.magic.live.utils.dip2px
import com.galnetra.magic.live.utils.showNetworkExceptionToast
import com.galnetra.magic.live.utils.toast

/**
 * Activity to push live stream
 */
public class LivePushActivity : AppCompatActivity(), View.OnClickListener, SurfaceHolder.Callback,
    View.OnTouchListener, LivePushListenerHelper.OnLivePushListener,
    LiveCloseDialog.OnLiveCloseClickListener, PhoneStateChangedListenerHelper.OnAnswerChangedListener {

    /**
     * The two message ids (1 and 0) are the only values the handler callback tells apart: 1 starts
     * the push once, and 0 runs the periodic URL check.
     */
    private val MSG_PUSH_START = 1
    private var MSG_CHECK_PUSH_URL_STATE = 0
    //interval time between two calling for checking the state of push URL
    private val INTERVAL_DURATION: Long = 5000
    /**
     * Delay in milliseconds between onCreate and the first pushSwitch call.
     */
    private val PUSH_DELAY: Long = 1000
    //the lowest code rate for realtime code rate
    private val LOW_CODE_RATE = 500

    private var mRequestHandler: LivePushRequestHandler? = null //handle network response
    /**
     * Stays 0 until getData runs, and becomes -1 when the intent carries no id; it is sent with
     * every server check and stop request.
     */
    private var mLiveId: Long = 0
    private var isPortrait = false
    private var mPushUrl: String? = null
    private var tv_duration: Chronometer? = null
    private var tv_realTimeCodeRate: TextView? = null
    private var tv_flow: TextView? = null
    private var tv_liveState: TextView? = null
    private var iv_playState: ImageView? = null
    private var iv_cameraSwitch: ImageView? = null
    private var iv_lightSwitch: ImageView? = null
    private var iv_focusHint: ImageView? = null
    private var iv_autoFocus: ImageView? = null
    private var isAutoFocusOpen = true
    /**
     * Guards showStartPush so the chronometer is reset only on the first bitrate report.
     */
    private var isStartPushShowed = false
    private var isLightOpen = false
    private var mLivePusherListenerHelper: LivePushListenerHelper? = null //listener callback helper
    /**
     * Elapsed-realtime value taken in onPause; 0 means no pause is pending, so startDurationTimer
     * does nothing.
     */
    private var mPauseTime: Long = 0
    private var mCameraId = AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK.cameraId
    private var mLivePushController: LivePushController? = null //configure the pusher
    /**
     * mDP10 and mDP20 hold 10 dp and 20 dp in pixels; mAverageMargin is half the height left over
     * when a 16:9 frame fills the window width; all three are used only for the landscape margins
     * in onResume.
     */
    private var mDP10 = 0
    private var mDP20 = 0
    private var mAverageMargin = 0
    /**
     * When true, closing sends stopMeet instead of stopLive.
     */
    private var isMeet = false
    /**
     * Becomes true once the pusher status matches PUSHED; after that the check loop stops calling
     * startPush.
     */
    private var mPushInit = false
    /**
     * Set only on a forced close, so after the first forced dialog no further close dialog opens,
     * while ordinary close dialogs do not block later ones.
     */
    private var mIsCloseDialogShow = false
    private var mPhoneStateChangedListenerHelper: PhoneStateChangedListenerHelper? = null //listener callback helper
    private var sv_preview //surface view
            : SurfaceView? = null
    private var tv_pauseHint: TextView? = null //show pause hint

    /**
     * for landscape layout
     */
    private var rl_topBar: RelativeLayout? = null //top bar for landscape layout

    /**
     * for exception layout
     */
    private var mFlError: FrameLayout? = null //container for exception layout

    /**
     * Returning false lets the Handler's default handleMessage run as well. The check message
     * re-posts itself after each run, so checks keep repeating every INTERVAL_DURATION until
     * onPause or a forced close removes all messages.
     */
    private var mHandler: Handler? = Handler(Looper.getMainLooper(),
        Handler.Callback { msg ->
            val msgId = msg.what
            if (msgId == MSG_CHECK_PUSH_URL_STATE) {
                checkPushUrlState()
                sendCheckMsg()
            } else if (msgId == MSG_PUSH_START) {
                mLivePushController?.pushSwitch()
                startLiveStatistics(mLiveId.toString(), this@LivePushActivity)
            }
            false
        })
    private var mConnectivityChangedReceiver : ConnectivityChangedReceiver? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Integer math, multiply first: a height of 2400 and a width of 1080 give 1080*16/9 = 1920
        // and (2400-1920)/2 = 240. The result goes negative when width*16/9 is larger than the
        // height.
        mAverageMargin = (getWindowHeight(this) - getWindowWidth(this) * 16 / 9) / 2
        mDP20 = dip2px(this, 20)
        mDP10 = dip2px(this, 10)
        // getData must come before inits, because the controller is built from isPortrait and
        // mPushUrl.
        getData()
        inits()
        // The orientation and the window flags are set before setContentView; requestWindowFeature
        // in the landscape branch is only allowed before content is added.
        setOrientation(isPortrait)
        if (isPortrait) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setContentView(R.layout.activity_live_push_portrait)
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setContentView(R.layout.activity_live_push_landscape)
            // rl_topBar is found only in the landscape layout, and onResume touches it only when
            // isPortrait is false.
            rl_topBar = findViewById<RelativeLayout>(R.id.rl_top_bar)
        }
        findViews()
        setListener()
        // Schedules the first pushSwitch; an onPause before it fires cancels it through
        // removeCallbacksAndMessages.
        mHandler?.sendEmptyMessageDelayed(MSG_PUSH_START, PUSH_DELAY)
        // Runs after inits so the receiver can take the pusher that the controller has already
        // created.
        registerConnection()
    }

    /**
     * to receive data from the launching intent
     */
    private fun getData() {
        val intent = intent
        if (intent != null) {
            isPortrait = intent.getBooleanExtra(KEY_ORIENTATION, false)
            mPushUrl = intent.getStringExtra(KEY_PUSH_URL)
            mLiveId = intent.getLongExtra(KEY_ID, -1)
            isMeet = intent.getBooleanExtra(KEY_MEET_FLAG, false)
        }
        // The id is stored even when the intent is null, in which case the field's initial 0 is
        // saved; stopLive later overwrites it with -1.
        PreferencesHelper.saveJobId(mLiveId, this)
    }

    /**
     * set screen orientation
     */
    private fun setOrientation(isPortrait: Boolean) {
        requestedOrientation =
            if (isPortrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    private fun findViews() {
        tv_realTimeCodeRate =
            findViewById<TextView>(R.id.tv_real_time_code_rate)
        tv_flow = findViewById<TextView>(R.id.tv_flow)
        tv_duration = findViewById<Chronometer>(R.id.tv_duration)
        tv_liveState = findViewById<TextView>(R.id.tv_live_state)
        iv_lightSwitch = findViewById<ImageView>(R.id.iv_light_switch)
        iv_autoFocus = findViewById<ImageView>(R.id.iv_auto_focus)
        iv_playState = findViewById<ImageView>(R.id.iv_play_state)
        iv_cameraSwitch = findViewById<ImageView>(R.id.iv_camera_switch)
        sv_preview =
            findViewById<SurfaceView>(R.id.sv_preview)
        tv_pauseHint =
            findViewById<TextView>(R.id.tv_pause_hint)
        iv_focusHint =
            findViewById<ImageView>(R.id.iv_focus_hint)
        mFlError = findViewById<FrameLayout>(R.id.fl_error_bg)
        // The listener fires on every layout pass and forwards the current measured preview size
        // to the controller once both exist.
        sv_preview?.viewTreeObserver
            ?.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
                val preview: SurfaceView? = sv_preview
                val controller: LivePushController? = mLivePushController
                if (preview != null && controller != null) {
                    controller.setPreviewSize(preview.measuredWidth, preview.measuredHeight)
                }
            })
    }

    /**
     * init instances
     */
    private fun inits() {
        // Order matters: the URL is set and the controller is initialised before getLivePusher is
        // handed to the listener helper.
        mLivePushController = LivePushController(applicationContext, isPortrait)
        //set push url
        mLivePushController?.setPushUrl(mPushUrl)
        //initialize pusher
        mLivePushController?.inits()
        //create helper
        mLivePusherListenerHelper = LivePushListenerHelper(applicationContext)
        //set live pusher
        mLivePusherListenerHelper?.attachLivePusher(mLivePushController?.getLivePusher())
        //create helper
        mPhoneStateChangedListenerHelper =
            PhoneStateChangedListenerHelper()
        mPhoneStateChangedListenerHelper?.register(this)
        mRequestHandler = LivePushRequestHandler()
    }

    private fun setListener() {
        // Registers this activity for surface events, so preview starts in surfaceCreated rather
        // than here.
        sv_preview?.getHolder()?.addCallback(this)
        mLivePusherListenerHelper?.setListener()
        findViewById<View>(R.id.tv_close)?.setOnClickListener(this)
        iv_lightSwitch?.setOnClickListener(this)
        iv_autoFocus?.setOnClickListener(this)
        //switch play state
        iv_playState?.setOnClickListener(this)
        //switch camera
        iv_cameraSwitch?.setOnClickListener(this)
        //touch events on the preview
        sv_preview?.setOnTouchListener(this)
        //set listener for LivePushController
        mLivePusherListenerHelper?.setOnLivePushListener(this)
        //set listener
        mPhoneStateChangedListenerHelper?.setOnAnswerChangedListener(this)

        // Meet mode ends the live only when the response payload's data is true; every outcome
        // dismisses the progress dialog first.
        mRequestHandler?.setOnStopMeetCallback(object :
            BaseResponseHandleCallback<TransferResponse<Boolean>> {
            override fun showLoading() {
                showProgressDialog(true)
            }

            override fun loadSuccess(data: TransferResponse<Boolean>?) {
                showProgressDialog(false)
                if (data != null) {
                    if (data.data) {
                        stopLive()
                    }
                }
            }

            override fun loadException(e: Throwable?) {
                showProgressDialog(false)
                showNetworkExceptionToast(applicationContext, e)
            }

            override fun loadFail(msg: String?) {
                showProgressDialog(false)
                toast(applicationContext, msg)
            }
        })

        mRequestHandler?.setOnStopLiveCallback(object :
            BaseResponseHandleCallback<TransferResponse<Boolean>> {
            override fun showLoading() {
                showProgressDialog(true)
            }

            // Normal mode ends the live only when the response reports isSuccess; a failure or
            // exception leaves the live running and shows a toast.
            override fun loadSuccess(data: TransferResponse<Boolean>?) {
                showProgressDialog(false)
                if (data != null && data.isSuccess) {
                    stopLive()
                }
            }

            override fun loadException(e: Throwable?) {
                showProgressDialog(false)
                showNetworkExceptionToast(applicationContext, e)
            }

            override fun loadFail(msg: String?) {
                showProgressDialog(false)
                toast(applicationContext, msg)
            }
        })

        mRequestHandler?.setCheckResponseCallback(object :
            BaseResponseHandleCallback<TransferResponse<LiveStatusData>> {

            // A finished live status from the periodic check forces the close dialog with the
            // ordinary force-close message.
            override fun loadSuccess(data: TransferResponse<LiveStatusData>?) {
                if (data!!.data!!.isFinish()) {
                    showCloseDialog(true, false)
                }
            }

            // A non-empty message other than "timeout" forces a close with the delete message;
            // "timeout" is ignored so the next check retries; a null or empty message forces a
            // close with the ordinary message.
            override fun loadFail(msg: String?) {
                if (msg != null && msg.isNotEmpty()) {
                    //a timeout does not close the live
                    if (msg != "timeout") {
                        showCloseDialog(true, true)
                    }
                } else {
                    showCloseDialog(true, false)
                }
            }

            override fun loadException(e: Throwable?) {}
            override fun showLoading() {}
        })
    }

    /**
     * Polling starts here and not in onCreate, so the first server check comes INTERVAL_DURATION
     * after each resume.
     */
    override fun onResume() {
        super.onResume()
        startDurationTimer()
        mLivePushController?.onResume()
        sendCheckMsg()
        // In landscape the side buttons and the top bar are pushed inward by mAverageMargin. For
        // example, with mAverageMargin 240 and dip2px giving 60 and 30, the buttons get 330 and
        // the bar gets 270.
        if (!isPortrait) {
            (iv_lightSwitch?.getLayoutParams() as ConstraintLayout.LayoutParams).setMarginStart(
                mAverageMargin + mDP20 + mDP10
            )
            (iv_cameraSwitch?.getLayoutParams() as ConstraintLayout.LayoutParams).setMarginEnd(
                mAverageMargin + mDP20 + mDP10
            )
            (rl_topBar?.getLayoutParams() as ConstraintLayout.LayoutParams).setMarginStart(mAverageMargin + mDP10)
            (rl_topBar?.getLayoutParams() as ConstraintLayout.LayoutParams).setMarginEnd(mAverageMargin + mDP10)
        }
    }

    /**
     * Shifts the chronometer base forward by the paused span so the paused time is not counted: a
     * pause at 100000 and a resume at 130000 move the base 30000 ms later. On the first resume
     * mPauseTime is 0, so nothing happens.
     */
    private fun startDurationTimer() {
        val duration = tv_duration
        if (duration != null && mPauseTime > 0) {
            duration.base = duration.base + (SystemClock.elapsedRealtime() - mPauseTime)
            duration.start()
            mPauseTime = 0
        }
    }

    override fun onPause() {
        super.onPause()
        mLivePushController?.onPause()
        mPauseTime = SystemClock.elapsedRealtime()
        tv_duration?.stop()
        // Removes both the pending push-start and the next URL check; onResume re-posts only the
        // check.
        mHandler?.removeCallbacksAndMessages(null)
    }

    private fun sendCheckMsg() {
        mHandler?.sendEmptyMessageDelayed(MSG_CHECK_PUSH_URL_STATE, INTERVAL_DURATION)
    }

    private fun registerConnection() {
        mConnectivityChangedReceiver = ConnectivityChangedReceiver()
        mConnectivityChangedReceiver?.attachLivePusher(mLivePushController?.getLivePusher())
        mConnectivityChangedReceiver?.setPushUrl(mPushUrl)
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(mConnectivityChangedReceiver, filter)
    }

    /**
     * Restarts the duration count from now, so the shown time starts at the first bitrate report,
     * not at creation.
     */
    private fun showStartPush() {
        tv_duration?.setBase(SystemClock.elapsedRealtime())
        tv_duration?.start()
        iv_playState?.setImageResource(R.mipmap.icon_live_pause)
        iv_playState?.isEnabled = true
    }

    /**
     * The server check is sent on every tick; the local status check and startPush only run until
     * the pusher first reports PUSHED. Exceptions are printed and swallowed, and the handler still
     * schedules the next tick.
     */
    private fun checkPushUrlState() {
        try {
            mRequestHandler?.checkPushUrlState(mLiveId)
            //if the push url is successfully connected return
            if (mPushInit) return
            val pushStats = mLivePushController?.getLivePusher()?.getCurrentStatus()
            // The status is compared by its string form, so a null pusher gives "null", which does
            // not match and leads to another startPush attempt.
            mPushInit = pushStats.toString() == AlivcLivePushStats.PUSHED.toString()
            //if not pushing yet, start pushing to the url
            if (!mPushInit) mLivePushController?.getLivePusher()?.startPush(mPushUrl)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * handle clicks on the control buttons
     */
    override fun onClick(v: View?) {
        val vid = v?.getId()
        if (vid == R.id.tv_close) {
            showCloseDialog(false, false)
        } else if (vid == R.id.iv_light_switch) {
            isLightOpen = !isLightOpen
            mLivePushController?.setFlash(isLightOpen)
            iv_lightSwitch?.setImageResource(
                if (isLightOpen) R.mipmap.icon_light_open else R.mipmap.icon_light_close
            )
        } else if (vid == R.id.iv_auto_focus) {
            isAutoFocusOpen = !isAutoFocusOpen
            mLivePushController?.setAutoFocus(isAutoFocusOpen)
            iv_autoFocus?.setImageResource(
                if (isAutoFocusOpen) R.mipmap.icon_focus_open else R.mipmap.icon_focus_close
            )
        } else if (vid == R.id.iv_play_state) {
            // With no network the toggle is refused before pushSwitch, so the icon and the pusher
            // stay in step.
            if (NO_NETWORK == getAPNType(applicationContext)) {
                toast(
                    applicationContext,
                    R.string.live_module_network_exception_action_hint
                )
                return
            }
            val start = System.currentTimeMillis()
            // The icon and the pause hint are set from isSuspend after the toggle, not from the
            // state before it; the elapsed milliseconds of the call are logged.
            mLivePushController?.pushSwitch()
            if (mLivePushController != null) {
                if (mLivePushController?.isSuspend() == true) {
                    iv_playState?.setImageResource(R.mipmap.icon_live_play)
                    tv_pauseHint?.setVisibility(View.VISIBLE)
                } else {
                    iv_playState?.setImageResource(R.mipmap.icon_live_pause)
                    tv_pauseHint?.setVisibility(View.GONE)
                }
                Log.i("pushSwitch  ", (System.currentTimeMillis() - start).toString())
            }
        } else if (vid == R.id.iv_camera_switch) {
            cameraSwitch()
        }
    }

    /**
     * Only a down event with auto focus on moves the focus hint. getFocusArea receives the event,
     * a 79 dp size and the preview's screen position, and returns four paddings applied in left,
     * top, right, bottom order.
     */
    private fun setFocusArea(event: MotionEvent?) {
        if (isAutoFocusOpen && event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            val sv: SurfaceView? = sv_preview
            if (sv != null) {
                val outLocation = IntArray(2)
                sv.getLocationOnScreen(outLocation)
                val padding: IntArray? =
                    mLivePushController?.getFocusArea(event, dip2px(applicationContext, 79), outLocation)
                if (padding != null) {
                    iv_focusHint?.setPadding(padding[0], padding[1], padding[2], padding[3])
                    iv_focusHint?.setVisibility(View.VISIBLE)
                    // Clearing first lets a new tap restart the animation; the completion callback
                    // hides the hint again.
                    iv_focusHint?.clearAnimation()
                    iv_focusHint?.startAnimation(
                        mLivePushController?.getAnimation(
                            object : LivePushController.OnAnimationCompleteListener {
                                override fun onAnimationComplete() {
                                    iv_focusHint?.setVisibility(View.GONE)
                                }
                            })
                    )
                }
            }
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // One pointer is a single touch (tap focus); two or more go to the pinch zoom.
        setFocusArea(event)
        if (event != null) mLivePushController?.handleTouchEvent(event, event.pointerCount < 2)
        // Returning false leaves the event unconsumed by this listener.
        return false
    }

    private fun cameraSwitch() {
        // mCameraId starts at the back camera and is flipped locally, in step with switchCamera.
        // It is not read back from the pusher.
        if (mCameraId == AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT.cameraId) {
            mCameraId = AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK.cameraId
        } else {
            mCameraId = AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT.cameraId
        }
        mLivePushController?.switchCamera()
        // Posted to the button's queue after the switch. On the front camera the flash button is
        // made unclickable and shown unselected; on the back camera it shows isLightOpen again,
        // which the switch never changes.
        iv_cameraSwitch?.post(Runnable {
            val isFrontCamera =
                mCameraId == AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT.cameraId
            iv_lightSwitch?.setClickable(!isFrontCamera)
            if (isFrontCamera) {
                iv_lightSwitch?.setSelected(false)
            } else {
                iv_lightSwitch?.setSelected(isLightOpen)
            }
        })
    }

    /**
     * Surface changes and destruction are only forwarded as states; the preview itself is started
     * in surfaceCreated.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        mLivePushController?.updateSurfaceState(SurfaceStatus.CHANGED)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mLivePushController?.updateSurfaceState(SurfaceStatus.DESTROYED)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        mLivePushController?.previewLive(sv_preview)
    }

    /**
     * The flow total is updated before the UI work is posted with runOnUiThread. For example, a
     * rate of 420 shows "420kbps" in red because it is below LOW_CODE_RATE, while 800 shows in
     * white.
     */
    override fun onRealTimeCodeRate(codeRate: Int) {
        Log.i("onRealTimeCodeRate", codeRate.toString())
        mLivePushController?.updateCurrentFlow(codeRate)
        runOnUiThread(Runnable {
            tv_realTimeCodeRate?.setText("" + codeRate + "kbps")
            tv_realTimeCodeRate?.setTextColor(
                resources.getColor(
                    if (codeRate < LOW_CODE_RATE) R.color.live_module_text_red else android.R.color.white
                )
            )
            // The controller's accumulated flow is multiplied by 128 before formatSize turns it
            // into display text.
            if (tv_flow != null) {
                tv_flow?.setText(
                    getString(R.string.live_module_total_flow) + formatSize(
                        mLivePushController?.getCurrentFlow()!! * 128
                    )
                )
            }
            // A rate of 0 leaves the state text as it was; any positive rate sets the live label.
            if (codeRate > 0) {
                tv_liveState?.setText(getString(R.string.live_module_live))
            }
            if (!isStartPushShowed) {
                isStartPushShowed = true
                showStartPush()
            }
        })
    }

    /**
     * Only a stop is handled here; resuming the display waits for the next positive bitrate
     * report.
     */
    override fun onPushStateChanged(isPushing: Boolean) {
        if (!isPushing) {
            runOnUiThread(Runnable {
                tv_realTimeCodeRate?.setText("0kbps")
                tv_realTimeCodeRate?.setTextColor(resources.getColor(R.color.live_module_text_red))
            })
        }
    }

    /**
     * The message is matched against localized strings. Reconnect failure and disconnection show
     * the error overlay and the play icon; live and pause hide the overlay; weak network only
     * updates the text; reconnect success only restores the pause icon.
     */
    override fun onStateChanged(stateMsg: String?) {
        runOnUiThread(Runnable {
            if (stateMsg == getString(R.string.live_module_live)) {
                mFlError?.setVisibility(View.GONE)
                // Even when the pusher reports live, the label shows pause while the controller is
                // suspended.
                if (mLivePushController != null) {
                    tv_liveState?.setText(
                        getString(
                            if (mLivePushController?.isSuspend() == true) R.string.live_module_live_pause else R.string.live_module_live
                        )
                    )
                }
            } else if (stateMsg == getString(R.string.live_module_live_network_reconnect_fail)) {
                tv_liveState?.setText(stateMsg)
                mFlError?.setVisibility(View.VISIBLE)
                iv_playState?.setImageResource(R.mipmap.icon_live_play)
            } else if (stateMsg == getString(R.string.live_module_live_network_disconnection)) {
                tv_liveState?.setText(stateMsg)
                mFlError?.setVisibility(View.VISIBLE)
                iv_playState?.setImageResource(R.mipmap.icon_live_play)
            } else if (stateMsg == getString(R.string.live_module_live_network_weak)) {
                tv_liveState?.setText(stateMsg)
            } else if (stateMsg == getString(R.string.live_module_live_pause)) {
                tv_liveState?.setText(stateMsg)
                mFlError?.setVisibility(View.GONE)
            } else if (stateMsg == getString(R.string.live_module_live_reconnect_success)) {
                iv_playState?.setImageResource(R.mipmap.icon_live_pause)
            }
        })
    }

    /**
     * Both error callbacks only change the state text; they do not stop the push or show the error
     * overlay.
     */
    override fun onSystemError(pusher: AlivcLivePusher?, error: AlivcLivePushError?) {
        runOnUiThread(Runnable {
            tv_liveState?.setText(getString(R.string.live_module_network_exception))
        })
    }

    override fun onSDKError(pusher: AlivcLivePusher?, error: AlivcLivePushError?) {
        runOnUiThread(Runnable {
            tv_liveState?.setText(getString(R.string.live_module_sdk_exception))
        })
    }

    /**
     * 电话接听状态改变
     */
    override fun onAnswerChanged(isHangUp: Boolean) {
        // isHangUp is not read: the push is toggled back only if onCallRinging marked the
        // controller as ringing.
        if (mLivePushController != null) {
            if (mLivePushController?.isCallRinging() == true) {
                mLivePushController?.pushSwitch()
            }
        }
    }

    /**
     * 电话铃声响起
     * stop pushing while the phone rings
     */
    override fun onCallRinging() {
        // The ringing flag is set before stop so that onAnswerChanged can later tell that this
        // stop came from a call.
        mLivePushController?.setCallRinging(true)
        mLivePushController?.stop()
    }

    /**
     * isDelete only picks the message, and the message is applied only on a forced close. A forced
     * close stops the pusher, marks it force-closed, cancels all handler messages and shows only
     * the OK button.
     */
    private fun showCloseDialog(isForceClose: Boolean, isDelete: Boolean) {
        if (!mIsCloseDialogShow && !isFinishing()) {
            val dialog: LiveCloseDialog =
                LiveCloseDialog()
            var message: String = getString(R.string.live_module_force_close_msg)
            if (isDelete) message = getString(R.string.live_module_force_delete_msg)
            if (isForceClose) {
                val title: String = getString(R.string.live_module_force_close_title)
                dialog.setTitle(title)
                dialog.setMessage(message)
                dialog.setOnlyOkShow(true)
                mLivePushController?.stop()
                mLivePushController?.setLiveForceClose()
                mHandler?.removeCallbacksAndMessages(null)
                mIsCloseDialogShow = true //set dialog is showed
            }
            // On a non-forced close the dialog is shown with its own default title and buttons.
            dialog.setOnLiveCloseClickListener(this)
            dialog.show(getSupportFragmentManager(), "liveClose")
        }
    }

    override fun onBackPressed() {
        showCloseDialog(false, false)
        super.onBackPressed()
    }

    /**
     * The back key is consumed here and opens the close dialog; other keys return false without
     * calling super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                showCloseDialog(false, false)
                return true
            }
            else -> {}
        }
        return false
    }

    /**
     * Replaces the saved job id with -1, stops the pusher and returns RESULT_OK to the caller.
     */
    private fun stopLive() {
        PreferencesHelper.saveJobId(-1, this)
        toast(applicationContext, R.string.live_module_live_finish_hint)
        mLivePushController?.stop()
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Cancelling only reports statistics with true; the live keeps running.
     */
    override fun onLiveCloseCancel() {
        stopLiveStatistics(true, this@LivePushActivity)
    }

    override fun onLiveCloseClick() {
        stopLiveStatistics(false, this@LivePushActivity)
        //live was forcely stopped by backend
        if (mLivePushController != null) {
            // A server-forced close has already stopped the pusher, so no stop request is sent.
            if (mLivePushController?.isLiveForceClose() == true) {
                stopLive()
                return
            }
        }
        //no network, stop live directly
        if (getAPNType(applicationContext) != NO_NETWORK) {
            // The server's answer decides, through setOnStopLiveCallback (or, in meet mode,
            // setOnStopMeetCallback).
            if (!isMeet) mRequestHandler?.stopLive(mLiveId) else mRequestHandler?.stopMeet(mLiveId)
        } else {
            stopLive()
        }
    }

    /**
     * The progress dialog is shared through the ProgressDialogManager singleton, so any dismiss
     * closes whichever loading dialog is showing.
     */
    private fun showProgressDialog(isShow: Boolean) {
        if (isShow) {
            ProgressDialogManager.getInstance()
                .showProgressDialog(
                    getSupportFragmentManager(),
                    getString(R.string.live_module_loading_tip)
                )
        } else {
            ProgressDialogManager.getInstance().dismiss()
        }
    }

    /**
     * The receiver is detached and unregistered before the controller is released, so it cannot
     * act on a released pusher; each step mirrors a registration made in onCreate or inits.
     */
    override fun onDestroy() {
        mConnectivityChangedReceiver?.detachLivePusher()
        unregisterReceiver(mConnectivityChangedReceiver)
        mConnectivityChangedReceiver = null
        mPhoneStateChangedListenerHelper?.unregister(this)
        mLivePushController?.release()
        mLivePushController = null
        super.onDestroy()
    }


}
