/*
 * Connects a Flutter app to the AliRtc engine on Android. Dart calls on the
 * "com.galnetra.magic/rtc" channel create, configure, join, render and destroy the engine. Engine
 * events and phone call-state changes go back to Dart with invokeMethod on the "rtc_recall"
 * channel, and engine events are first posted to the main looper. onAttachedToEngine must run
 * first, because it sets the channels, the context and the phone listener. createEngine must run
 * before the engine calls do anything. Release happens on a background thread, which the next
 * createEngine joins, and remoteUserOnlineMap is shared between SDK callbacks and that thread.
 */
package com.galnetra.magic.rtc

import android.content.Context
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.widget.Toast
import com.alivc.rtc.AliRtcAuthInfo
import com.alivc.rtc.AliRtcEngine
import com.alivc.rtc.AliRtcEngine.AliRtcAudioTrack
import com.alivc.rtc.AliRtcEngine.AliRtcNetworkQuality
import com.alivc.rtc.AliRtcEngine.AliRtcUserOfflineReason
import com.alivc.rtc.AliRtcEngine.AliRtcVideoCanvas
import com.alivc.rtc.AliRtcEngine.AliRtcVideoTrack
import com.alivc.rtc.AliRtcEngineEventListener
import com.alivc.rtc.AliRtcEngineNotify
import com.galnetra.magic.rtc.render.AndroidSurfaceViewFactory
import com.galnetra.magic.rtc.render.PreviewRender
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.Collections
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Handles incoming calls itself and builds the SDK listeners as anonymous objects, so all engine
 * state sits in the fields of this one instance.
 */
class FlutterMagicRtcPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Null before createEngine and after a release or detach. Every method-call branch reaches it
     * through ?. so calls made with no engine do nothing yet still report success to Dart.
     */
    private var mAliRtcEngine: AliRtcEngine? = null
    /**
     * Holds the most recent release thread so that createEngine can wait for it to finish.
     */
    private var mReleaseThread: Thread? = null
    private lateinit var channel: MethodChannel
    private lateinit var recallChannel: MethodChannel
    private var mContext: Context? = null
    /**
     * Bound to the main looper so that recall-channel invocations coming from SDK callback threads
     * run on the platform thread that Flutter channels expect.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private var mBinding: FlutterPlugin.FlutterPluginBinding? = null

    //remote user online map
    private val remoteUserOnlineMap: MutableMap<String, Boolean> = Collections.synchronizedMap(mutableMapOf())

    /**
     * Does not run the action inline: it queues it on the main looper, so the calling SDK callback
     * returns before Dart receives the event.
     */
    fun runOnUiThread(action: Runnable) {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        mHandler.post(action)
    }

    fun showToast(text: String) {
        Toast.makeText(mContext, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Both channels share one messenger, but only the "rtc" channel gets a handler, and
     * "rtc_recall" is used only for outgoing calls. The phone listener is built here but only
     * registered later by createEngine.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.galnetra.magic/rtc")
        recallChannel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "com.galnetra.magic/rtc_recall")
        channel.setMethodCallHandler(this)
        mBinding = flutterPluginBinding
        mContext = flutterPluginBinding.applicationContext
        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            "rtc_surface_view",
            AndroidSurfaceViewFactory()
        )

        // Maps telephony states to the codes Dart receives: ringing is 1, off-hook is 2 and idle
        // is 3; any other state sends nothing.
        phoneStateListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                when (state) {
                    TelephonyManager.CALL_STATE_IDLE -> {
                        recallChannel.invokeMethod(
                            "telephoneCall", mapOf(
                                "callState" to 3
                            )
                        )
                    }
                    TelephonyManager.CALL_STATE_RINGING -> {
                        recallChannel.invokeMethod(
                            "telephoneCall", mapOf(
                                "callState" to 1
                            )
                        )
                    }
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        recallChannel.invokeMethod(
                            "telephoneCall", mapOf(
                                "callState" to 2
                            )
                        )
                    }
                }
                // Reports to Dart first, then hands the state to the base listener.
                super.onCallStateChanged(state, incomingNumber)
            }
        }

    }

    /**
     * Assigned in onAttachedToEngine, so both createEngine and onDetachedFromEngine throw
     * UninitializedPropertyAccessException if they run before the plugin is attached.
     */
    private lateinit var phoneStateListener: PhoneStateListener
    /**
     * Set true after the first registration, so repeated createEngine calls register the phone
     * listener only once.
     */
    private var isListen = false
    /**
     * Stops call-state events and destroys an engine left unreleased before the channel handler is
     * removed. The cast fails if mContext is already null.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        (mContext?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(
            phoneStateListener,
            PhoneStateListener.LISTEN_NONE
        )
        // Destroys on the calling thread, unlike the releaseEngine branch, which destroys on a
        // worker thread.
        mAliRtcEngine?.destroy()
        mAliRtcEngine = null
        channel.setMethodCallHandler(null)
        mContext = null
    }

    /**
     * Dispatches by method name. Every known branch replies synchronously, mostly with null, and
     * unknown names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "createEngine" -> {
                // The compatibility mode is a static setting applied before createEngine calls
                // getInstance, so it affects the engine built next.
                AliRtcEngine.setH5CompatibleMode(1)
                createEngine()
                result.success(null)
            }
            "joinChannel" -> {
                val appid = call.argument<String>("appid")
                val nonceInfo = call.argument<String>("nonce")
                val gslbInfo = call.argument<String>("gslb")
                // A missing timestamp becomes 0, while the missing string arguments stay null and
                // are passed on as null.
                val timestampInfo = call.argument<Int>("timestamp") ?: 0
                val tokenInfo = call.argument<String>("token")
                val channelInfo = call.argument<String>("conferenceId")
                val userIdInfo = call.argument<String>("userId")
                val userNameInfo = call.argument<String>("userName")

                val authInfo = AliRtcAuthInfo()
                authInfo.appId = appid
                authInfo.nonce = nonceInfo
                // The single gslb string is wrapped in a one-element array, and that element is
                // null if Dart did not send it.
                authInfo.gslb = arrayOf(gslbInfo)
                authInfo.timestamp = timestampInfo
                authInfo.token = tokenInfo
                authInfo.channelId = channelInfo
                authInfo.userId = userIdInfo
                // Joining is asynchronous: the reply below only means the request was issued, and
                // the outcome reaches Dart later as joinChannelSuccess or joinChannelFailed from
                // onJoinChannelResult.
                mAliRtcEngine?.joinChannel(authInfo, userNameInfo)

                result.success(null)
            }
            "startLocalPreview" -> {
                //创建本地视图
                mAliRtcEngine?.let {
                    // The 1024x768 encoder size is applied only when an engine exists.
                    val videoEncoderConfiguration: AliRtcEngine.AliRtcVideoEncoderConfiguration =
                        AliRtcEngine.AliRtcVideoEncoderConfiguration()
                    // 设置编码尺寸，一般需要和最终上行的分辨率保持一致，否则会进行2次变换，带来性能损耗
                    videoEncoderConfiguration.dimensions =
                        AliRtcEngine.AliRtcVideoDimensions(1024, 768)
                    it.setVideoEncoderConfiguration(videoEncoderConfiguration)
                }

                // The canvas draws into the shared PreviewRender.localPreview view and is built
                // even with no engine, in which case the config call below does nothing.
                val aliRtcVideoCanvas = AliRtcEngine.AliRtcVideoCanvas()
                aliRtcVideoCanvas.view = PreviewRender.localPreview
                aliRtcVideoCanvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto
                mAliRtcEngine?.setLocalViewConfig(
                    aliRtcVideoCanvas,
                    AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera
                )
                // Any exception from startPreview is printed and swallowed, so Dart receives
                // success even when the preview failed to start.
                try {
                    mAliRtcEngine?.startPreview()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                result.success(null)
            }
            "setCameraAutoFocusFaceModeEnabled" -> {
                // A missing flag disables face auto-focus.
                var enable = call.argument<Boolean>("enable") ?: false
                mAliRtcEngine?.setCameraAutoFocusFaceModeEnabled(enable)
                result.success(null)
            }
            "stopLocalPreview" -> {
                try {
                    mAliRtcEngine?.stopPreview()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                result.success(null)
            }
            "releaseEngine" -> {
                //在子线程中销毁引擎
                mReleaseThread = thread {
                    //销毁引擎
                    mAliRtcEngine?.destroy()
                    //给一个空值
                    mAliRtcEngine = null
                    //清空Map集合
                    remoteUserOnlineMap.clear()
                }
                // Replies before the worker thread has finished destroying the engine. A
                // createEngine that follows joins that thread first, and calls arriving in between
                // may still reach the old engine.
                result.success(null)
            }

            "publishLocalVideoStream" -> {
                // Unlike the other boolean flags, a missing "enable" defaults to publishing.
                val publish = call.argument<Boolean>("enable") ?: true
                mAliRtcEngine?.publishLocalVideoStream(publish)
                result.success(null)
            }
            "leaveChannel" -> {
                mAliRtcEngine?.leaveChannel()
                result.success(null)
            }
            "startRemotePreview" -> {
                // A missing userId becomes the empty string and is still used for lookups.
                val uid = call.argument<String>("userId") ?: ""
                //影像视频流
                val videoTrack = call.argument<Int>("videoTrack") ?: 0
                //mic or No
                val audioTrack = call.argument<Int>("audioTrack") ?: 0
                // Only the integer equal to the Mic track's value selects the microphone; every
                // other value, including the default, yields AliRtcAudioTrackNo.
                val aliRtcAudioTrack: AliRtcEngine.AliRtcAudioTrack = getAliRtcAudioTrack(audioTrack)
                //更具传输过来的值，创建不同流属性的view
                val aliRtcVideoTrack =
                    AliRtcEngine.AliRtcVideoTrack.getAliRtcVideoTrack(videoTrack)
                // Only the video track affects rendering; the audio track is passed along but not
                // used there.
                updateRemoteDisplay(
                    uid,
                    aliRtcAudioTrack,
                    aliRtcVideoTrack
                )
                result.success(null)
            }
            "muteLocalMic" -> {
                // A missing flag unmutes, because it defaults to false.
                val mute = call.argument<Boolean>("mute") ?: false
                //是否启用本地音频采集
                mAliRtcEngine?.muteLocalMic(
                    mute,
                    AliRtcEngine.AliRtcMuteLocalAudioMode.AliRtcMuteAudioModeDefault
                )
                result.success(null)
            }
            "subscribeRemoteUser" -> {
                // Turning off default subscription for all remote audio and video first means that
                // only this user's audio and camera streams are explicitly subscribed below.
                val uid = call.argument<String>("userId") ?: ""
                //设置是否默认订阅音频流
                mAliRtcEngine?.setDefaultSubscribeAllRemoteAudioStreams(false)
                //设置订阅所有远端用户的视频流
                mAliRtcEngine?.setDefaultSubscribeAllRemoteVideoStreams(false)

                mAliRtcEngine?.subscribeRemoteAudioStream(uid, true)
                mAliRtcEngine?.subscribeRemoteVideoStream(
                    uid,
                    AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera,
                    true
                )
                result.success(null)
            }
            "setBeautyEffect" -> {
                // When an engine exists, both levels must be present, because the !! conversions
                // throw otherwise, even when effectEnable is false. The Doubles from Dart are
                // narrowed to Float.
                val effectEnable = call.argument<Boolean>("effectEnable") ?: false
                val whiteningLevel = call.argument<Double>("whiteningLevel")
                val smoothnessLevel = call.argument<Double>("smoothnessLevel")

                mAliRtcEngine?.let {
                    val config = AliRtcEngine.AliRtcBeautyConfig()
                    config.smoothnessLevel = smoothnessLevel!!.toFloat()
                    config.whiteningLevel = whiteningLevel!!.toFloat()
                    it.setBeautyEffect(effectEnable, config);
                }
                result.success(null)
            }
            "switchCamera" -> {
                mAliRtcEngine?.switchCamera();
                result.success(null)
            }
            "isInCall" -> {
                // Returns null to Dart when there is no engine.
                result.success(mAliRtcEngine?.isInCall)
            }
            "onlineRemoteUsers" -> {
                // The engine's user collection is copied into a List for the channel codec, or
                // null is returned when there is no engine.
                result.success(mAliRtcEngine?.onlineRemoteUsers?.toList())
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Compares the raw integer from Dart with the Mic enum's value. For example, sending that
     * value gives AliRtcAudioTrackMic, and any other number falls through to AliRtcAudioTrackNo.
     */
    private fun getAliRtcAudioTrack(audioTrack: Int): AliRtcEngine.AliRtcAudioTrack {
        if (AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackMic.getValue() == audioTrack) {
            return AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackMic
        }
        return AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackNo
    }

    /**
     * Waits for a pending release, registers the phone listener once, destroys any current engine
     * and clears the online map. It then builds a new engine and attaches an event listener and a
     * remote notifier that forward to the recall channel.
     */
    private fun createEngine() {
        // A release still running on its thread ends first, so it cannot destroy the new engine.
        mReleaseThread?.join()
        // The cast throws if mContext is null, so this needs the plugin to be attached.
        if (!isListen) {
            (mContext?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(
                phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE
            )
            isListen = true
        }
        // Calling createEngine twice replaces the engine: the old one is destroyed, and stale
        // online flags are dropped so they cannot mislabel users of the new session.
        mAliRtcEngine?.destroy()
        remoteUserOnlineMap.clear()
        val extras = JSONObject()
        //关闭USB检测
        extras.put("enable_android_usb_detect", false)
        // The extras are passed to getInstance as a JSON string, not as a JSONObject.
        mAliRtcEngine = AliRtcEngine.getInstance(mContext, extras.toString())
        mAliRtcEngine?.setRtcEngineEventListener(object : AliRtcEngineEventListener() {
            override fun onJoinChannelResult(result: Int, channel: String, elapsed: Int) {
                runOnUiThread {
                    // Zero means success; any other result code reports failure, and both messages
                    // carry the channel name.
                    if (result == 0) {
                        recallChannel.invokeMethod(
                            "joinChannelSuccess", mapOf(
                                "channel" to channel
                            )
                        )
                    } else {
                        recallChannel.invokeMethod(
                            "joinChannelFailed", mapOf(
                                "channel" to channel
                            )
                        )
                    }
                }
            }

            // The quality enums may be null, in which case Dart receives null for that direction.
            override fun onNetworkQualityChanged(
                userId: String?,
                upQuality: AliRtcNetworkQuality?,
                downQuality: AliRtcNetworkQuality?
            ) {
                runOnUiThread {
                    recallChannel.invokeMethod(
                        "networkQualityChange", mapOf(
                            "userId" to userId,
                            "upQuality" to upQuality?.value,
                            "downQuality" to downQuality?.value,
                        )
                    )
                }
            }

            override fun onConnectionLost() {
                runOnUiThread {
                    recallChannel.invokeMethod(
                        "onConnectionLost", null
                    )
                }
                // The Dart notification is only queued here, so super runs before Dart sees the
                // event.
                super.onConnectionLost()
            }

            override fun onConnectionRecovery() {
                runOnUiThread {
                    recallChannel.invokeMethod(
                        "onConnectionRecovery", null
                    )
                }
                super.onConnectionRecovery()
            }

            // The status change only goes to the base class; nothing is sent to Dart.
            override fun onConnectionStatusChange(
                status: AliRtcEngine.AliRtcConnectionStatus?,
                reason: AliRtcEngine.AliRtcConnectionStatusChangeReason?
            ) {
                super.onConnectionStatusChange(status, reason)
            }
        });


        //远端事件回调
        mAliRtcEngine?.setRtcEngineNotify(object : AliRtcEngineNotify() {

            // Only records that the user just came online; the Dart notice waits for the first
            // track notice. This runs on the SDK thread, which is why the map is synchronized.
            override fun onRemoteUserOnLineNotify(uid: String?, elapsed: Int) {
                // A null uid throws here.
                remoteUserOnlineMap[uid!!] = true
            }

            override fun onFirstRemoteVideoFrameDrawn(
                uid: String?,
                track: AliRtcEngine.AliRtcVideoTrack?,
                width: Int,
                height: Int,
                elapsed: Int
            ) {
                runOnUiThread {
                    recallChannel.invokeMethod(
                        "onFirstRemoteFrameDrawn", mapOf(
                            "userId" to uid
                        )
                    )
                }
            }

            // The online map entry is not removed here, so it keeps whatever flag the track
            // handler last wrote.
            override fun onRemoteUserOffLineNotify(uid: String?, reason: AliRtcUserOfflineReason) {
                runOnUiThread {
                    recallChannel.invokeMethod(
                        "remoteUserOffline", mapOf(
                            "userId" to uid,
                            "offLineReason" to reason.value
                        )
                    )
                }
            }

            // Uses the online flag to tell a first track notice from later ones. Example: user A
            // joins, so the map holds A=true; the first track notice sends remoteUserOnline and
            // sets A=false, and every later notice for A sends remoteUserTrackChange. A uid with
            // no entry counts as false.
            override fun onRemoteTrackAvailableNotify(
                uid: String?,
                audioTrack: AliRtcEngine.AliRtcAudioTrack?,
                videoTrack: AliRtcEngine.AliRtcVideoTrack?
            ) {
                if (remoteUserOnlineMap[uid!!] ?: false) {
                    runOnUiThread {
                        recallChannel.invokeMethod(
                            "remoteUserOnline", mapOf(
                                "userId" to uid,
                                "videoTrack" to videoTrack?.value,
                                "audioTrack" to audioTrack?.value
                            )
                        )
                    }
                } else {
                    runOnUiThread {
                        recallChannel.invokeMethod(
                            "remoteUserTrackChange", mapOf(
                                "userId" to uid,
                                "videoTrack" to videoTrack?.value,
                                "audioTrack" to audioTrack?.value
                            )
                        )
                    }
                }
                // Clearing the flag after every notice makes sure only the first notice after
                // coming online is reported as remoteUserOnline.
                remoteUserOnlineMap[uid] = false


            }

            // Sends the engine's bye code to Dart unchanged.
            override fun onBye(code: Int) {
                runOnUiThread {
                    recallChannel.invokeMethod(
                        "bye", mapOf(
                            "reason" to code,
                        )
                    )
                }
            }
        })
    }


    /**
     * Posted to the main thread because it touches views. It does nothing if the engine has no
     * info for the user, and it reuses an existing canvas whenever that canvas already has a view.
     */
    private fun updateRemoteDisplay(
        userId: String,
        audioTrack: AliRtcAudioTrack?,
        videoTrack: AliRtcVideoTrack
    ) {
        runOnUiThread {
            val userInfo = mAliRtcEngine?.getUserInfo(userId) ?: return@runOnUiThread
            var cameraCanvas = userInfo.cameraCanvas
            var screenCanvas = userInfo.screenCanvas
            //视图绑定画布
            when (videoTrack) {
                // The camera track binds only the camera canvas.
                AliRtcVideoTrack.AliRtcVideoTrackCamera -> {
                    cameraCanvas =
                        createCanvasIfNull(cameraCanvas, userId)
                    mAliRtcEngine?.setRemoteViewConfig(
                        cameraCanvas,
                        userId,
                        AliRtcVideoTrack.AliRtcVideoTrackCamera
                    )
                }
                // The screen track binds only the screen-share canvas.
                AliRtcVideoTrack.AliRtcVideoTrackScreen -> {
                    screenCanvas =
                        createCanvasIfNull(screenCanvas, userId)
                    mAliRtcEngine?.setRemoteViewConfig(
                        screenCanvas,
                        userId,
                        AliRtcVideoTrack.AliRtcVideoTrackScreen
                    )
                }
                // Both binds the camera canvas and then the screen canvas, each to its own track,
                // for the same user.
                AliRtcVideoTrack.AliRtcVideoTrackBoth -> {
                    cameraCanvas =
                        createCanvasIfNull(cameraCanvas, userId)
                    mAliRtcEngine?.setRemoteViewConfig(
                        cameraCanvas,
                        userId,
                        AliRtcVideoTrack.AliRtcVideoTrackCamera
                    )
                    screenCanvas =
                        createCanvasIfNull(screenCanvas, userId)
                    mAliRtcEngine?.setRemoteViewConfig(
                        screenCanvas,
                        userId,
                        AliRtcVideoTrack.AliRtcVideoTrackScreen
                    )
                }
                else -> {
                }
            }
        }
        //音频轨道在这里不做处理

    }

    /**
     * Returns the given canvas when it already holds a view. Otherwise it builds a new auto-mode
     * canvas whose view is the surface that PreviewRender.remotePreviewMap holds for the user, and
     * that view stays null if the map has no entry.
     */
    private fun createCanvasIfNull(
        canvas: AliRtcVideoCanvas?,
        userId: String
    ): AliRtcVideoCanvas? {
        var aliRtcVideoCanvas = canvas
        //创建和设置画布与视图
        if (aliRtcVideoCanvas?.view == null) {
            aliRtcVideoCanvas = AliRtcVideoCanvas()
            val surfaceView = PreviewRender.remotePreviewMap[userId]
            // Places this SurfaceView's surface above the window, so the remote video is not
            // hidden behind other content.
            surfaceView?.setZOrderOnTop(true)
            surfaceView?.setZOrderMediaOverlay(true)
            aliRtcVideoCanvas.view = surfaceView
            aliRtcVideoCanvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto
        }
        return aliRtcVideoCanvas
    }
}
