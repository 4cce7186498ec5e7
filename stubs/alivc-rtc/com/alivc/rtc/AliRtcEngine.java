// Stand-in for the Aliyun RTC SDK (com.alivc.rtc, not served by any registry): a plain engine with no media,
// camera or network. It keeps the call's state (in call, preview, publishing, mic, subscriptions, the views
// bound per user and track) and reports to the listener and notify set on it. The far side (remote users,
// the connection) is driven through AliRtcRemoteSide.
package com.alivc.rtc;

import android.content.Context;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AliRtcEngine {
    /** The join result for auth info without a channel or user id. */
    public static final int ERR_JOIN_BAD_PARAM = -1;

    public enum AliRtcAudioTrack {
        AliRtcAudioTrackNo(0), AliRtcAudioTrackMic(1);

        private final int value;

        AliRtcAudioTrack(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AliRtcVideoTrack {
        AliRtcVideoTrackNo(0), AliRtcVideoTrackCamera(1), AliRtcVideoTrackScreen(2), AliRtcVideoTrackBoth(3);

        private final int value;

        AliRtcVideoTrack(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AliRtcVideoTrack getAliRtcVideoTrack(int value) {
            for (AliRtcVideoTrack track : values()) {
                if (track.value == value) return track;
            }
            return AliRtcVideoTrackNo;
        }

        boolean includes(AliRtcVideoTrack track) {
            return (value & track.value) != 0;
        }
    }

    public enum AliRtcNetworkQuality {
        AliRtcNetworkExcellent(0), AliRtcNetworkGood(1), AliRtcNetworkPoor(2), AliRtcNetworkBad(3),
        AliRtcNetworkVeryBad(4), AliRtcNetworkDisconnected(5);

        private final int value;

        AliRtcNetworkQuality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AliRtcUserOfflineReason {
        AliRtcUserOfflineQuit(0), AliRtcUserOfflineDropped(1), AliRtcUserOfflineBecomeAudience(2);

        private final int value;

        AliRtcUserOfflineReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Named by the listener's signature only: this stand-in reports no status changes. */
    public enum AliRtcConnectionStatus {
    }

    /** Named by the listener's signature only. */
    public enum AliRtcConnectionStatusChangeReason {
    }

    public enum AliRtcRenderMode {
        AliRtcRenderModeAuto
    }

    public enum AliRtcMuteLocalAudioMode {
        AliRtcMuteAudioModeDefault
    }

    public static class AliRtcVideoCanvas {
        public SurfaceView view;
        public AliRtcRenderMode renderMode;
    }

    public static class AliRtcVideoDimensions {
        public int width;
        public int height;

        public AliRtcVideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class AliRtcVideoEncoderConfiguration {
        public AliRtcVideoDimensions dimensions;
    }

    public static class AliRtcBeautyConfig {
        public float whiteningLevel;
        public float smoothnessLevel;
    }

    /** What the engine knows of a remote user in its channel, with the views bound to the user's tracks. */
    public static class AliRtcRemoteUserInfo {
        private final String userId;
        AliRtcAudioTrack audioTrack = AliRtcAudioTrack.AliRtcAudioTrackNo;
        AliRtcVideoTrack videoTrack = AliRtcVideoTrack.AliRtcVideoTrackNo;
        AliRtcVideoCanvas cameraCanvas;
        AliRtcVideoCanvas screenCanvas;

        AliRtcRemoteUserInfo(String userId) {
            this.userId = userId;
        }

        public String getUserID() {
            return userId;
        }

        public AliRtcVideoCanvas getCameraCanvas() {
            return cameraCanvas;
        }

        public AliRtcVideoCanvas getScreenCanvas() {
            return screenCanvas;
        }
    }

    private static int h5CompatibleModeSetting;
    private static AliRtcEngine instance;

    private final Context context;
    private final String extras;
    private final int h5CompatibleMode;
    private volatile AliRtcEngineEventListener listener;
    private volatile AliRtcEngineNotify notify;

    private String channelId;
    private String userId;
    private String userName;
    private long joinTime;
    private boolean inCall;

    private AliRtcVideoEncoderConfiguration encoderConfiguration;
    private final Map<AliRtcVideoTrack, AliRtcVideoCanvas> localCanvases = new EnumMap<>(AliRtcVideoTrack.class);
    private boolean previewing;
    private boolean frontCamera = true;
    private boolean cameraAutoFocusFace;
    private boolean videoPublished = true;
    private boolean micMuted;
    private boolean beautyEnabled;
    private AliRtcBeautyConfig beautyConfig;

    private boolean subscribeAllAudio = true;
    private boolean subscribeAllVideo = true;
    private final Map<String, Boolean> audioSubscriptions = new HashMap<>();
    private final Map<String, Integer> videoSubscriptions = new HashMap<>();
    private final Map<String, AliRtcRemoteUserInfo> remoteUsers = new LinkedHashMap<>();

    private AliRtcEngine(Context context, String extras) {
        this.context = context;
        this.extras = extras;
        this.h5CompatibleMode = h5CompatibleModeSetting;
    }

    /** Takes effect for engines created after the call. */
    public static synchronized void setH5CompatibleMode(int mode) {
        h5CompatibleModeSetting = mode;
    }

    /** The one live engine, made on first use and again after destroy. */
    public static synchronized AliRtcEngine getInstance(Context context, String extras) {
        if (instance == null) instance = new AliRtcEngine(context, extras);
        return instance;
    }

    public void setRtcEngineEventListener(AliRtcEngineEventListener listener) {
        this.listener = listener;
    }

    public void setRtcEngineNotify(AliRtcEngineNotify notify) {
        this.notify = notify;
    }

    public String getExtras() {
        return extras;
    }

    public int getH5CompatibleMode() {
        return h5CompatibleMode;
    }

    // ---- channel

    public void joinChannel(AliRtcAuthInfo authInfo, String userName) {
        // In this stub, onJoinChannelResult is called on the caller's thread before joinChannel
        // returns, and a bad channel or user id is reported the same way. The real engine joins
        // asynchronously and delivers the result later from its own callback thread.
        AliRtcEngineEventListener l = listener;
        if (isEmpty(authInfo.channelId) || isEmpty(authInfo.userId)) {
            if (l != null) l.onJoinChannelResult(ERR_JOIN_BAD_PARAM, authInfo.channelId == null ? "" : authInfo.channelId, 0);
            return;
        }
        synchronized (this) {
            channelId = authInfo.channelId;
            userId = authInfo.userId;
            this.userName = userName;
            joinTime = SystemClock.elapsedRealtime();
            inCall = true;
        }
        if (l != null) l.onJoinChannelResult(0, channelId, 0);
        AliRtcRemoteSide.joined(this, channelId);
    }

    public void leaveChannel() {
        String left;
        synchronized (this) {
            if (!inCall) return;
            left = channelId;
            inCall = false;
            remoteUsers.clear();
        }
        AliRtcRemoteSide.left(this, left);
    }

    public synchronized boolean isInCall() {
        return inCall;
    }

    public synchronized String[] getOnlineRemoteUsers() {
        return remoteUsers.keySet().toArray(new String[0]);
    }

    public synchronized AliRtcRemoteUserInfo getUserInfo(String uid) {
        return remoteUsers.get(uid);
    }

    public void destroy() {
        leaveChannel();
        synchronized (this) {
            previewing = false;
            listener = null;
            notify = null;
        }
        synchronized (AliRtcEngine.class) {
            if (instance == this) instance = null;
        }
    }

    // ---- local media

    public synchronized void setVideoEncoderConfiguration(AliRtcVideoEncoderConfiguration configuration) {
        encoderConfiguration = configuration;
    }

    public synchronized AliRtcVideoEncoderConfiguration getVideoEncoderConfiguration() {
        return encoderConfiguration;
    }

    public synchronized void setLocalViewConfig(AliRtcVideoCanvas canvas, AliRtcVideoTrack track) {
        localCanvases.put(track, canvas);
    }

    public synchronized AliRtcVideoCanvas getLocalViewConfig(AliRtcVideoTrack track) {
        return localCanvases.get(track);
    }

    public synchronized void startPreview() {
        previewing = true;
    }

    public synchronized void stopPreview() {
        previewing = false;
    }

    public synchronized boolean isPreviewing() {
        return previewing;
    }

    public synchronized void switchCamera() {
        frontCamera = !frontCamera;
    }

    public synchronized boolean isFrontCamera() {
        return frontCamera;
    }

    public synchronized void setCameraAutoFocusFaceModeEnabled(boolean enable) {
        cameraAutoFocusFace = enable;
    }

    public synchronized boolean isCameraAutoFocusFaceModeEnabled() {
        return cameraAutoFocusFace;
    }

    public synchronized void publishLocalVideoStream(boolean enable) {
        videoPublished = enable;
    }

    public synchronized boolean isLocalVideoStreamPublished() {
        return videoPublished;
    }

    public synchronized void muteLocalMic(boolean mute, AliRtcMuteLocalAudioMode mode) {
        micMuted = mute;
    }

    public synchronized boolean isLocalMicMuted() {
        return micMuted;
    }

    public synchronized void setBeautyEffect(boolean enable, AliRtcBeautyConfig config) {
        beautyEnabled = enable;
        beautyConfig = config;
    }

    public synchronized boolean isBeautyEffectEnabled() {
        return beautyEnabled;
    }

    public synchronized AliRtcBeautyConfig getBeautyConfig() {
        return beautyConfig;
    }

    // ---- remote streams

    public synchronized void setDefaultSubscribeAllRemoteAudioStreams(boolean sub) {
        subscribeAllAudio = sub;
    }

    public synchronized void setDefaultSubscribeAllRemoteVideoStreams(boolean sub) {
        subscribeAllVideo = sub;
    }

    public synchronized void subscribeRemoteAudioStream(String uid, boolean sub) {
        audioSubscriptions.put(uid, sub);
    }

    public synchronized void subscribeRemoteVideoStream(String uid, AliRtcVideoTrack track, boolean sub) {
        int mask = videoSubscriptions.containsKey(uid) ? videoSubscriptions.get(uid) : (subscribeAllVideo ? 3 : 0);
        videoSubscriptions.put(uid, sub ? mask | track.getValue() : mask & ~track.getValue());
    }

    public synchronized boolean isRemoteAudioSubscribed(String uid) {
        Boolean sub = audioSubscriptions.get(uid);
        return sub != null ? sub : subscribeAllAudio;
    }

    public synchronized boolean isRemoteVideoSubscribed(String uid, AliRtcVideoTrack track) {
        Integer mask = videoSubscriptions.get(uid);
        return mask != null ? (mask & track.getValue()) != 0 : subscribeAllVideo;
    }

    public synchronized void setRemoteViewConfig(AliRtcVideoCanvas canvas, String uid, AliRtcVideoTrack track) {
        AliRtcRemoteUserInfo info = remoteUsers.get(uid);
        if (info == null) return;
        if (track.includes(AliRtcVideoTrack.AliRtcVideoTrackCamera)) info.cameraCanvas = canvas;
        if (track.includes(AliRtcVideoTrack.AliRtcVideoTrackScreen)) info.screenCanvas = canvas;
    }

    // ---- what the far side reports (called by AliRtcRemoteSide)

    void remoteOnline(String uid, AliRtcAudioTrack audio, AliRtcVideoTrack video) {
        synchronized (this) {
            remoteUsers.put(uid, new AliRtcRemoteUserInfo(uid));
        }
        AliRtcEngineNotify n = notify;
        if (n != null) n.onRemoteUserOnLineNotify(uid, elapsed());
        if (audio != AliRtcAudioTrack.AliRtcAudioTrackNo || video != AliRtcVideoTrack.AliRtcVideoTrackNo) {
            remoteTracks(uid, audio, video);
        }
    }

    void remoteTracks(String uid, AliRtcAudioTrack audio, AliRtcVideoTrack video) {
        synchronized (this) {
            AliRtcRemoteUserInfo info = remoteUsers.get(uid);
            if (info == null) return;
            info.audioTrack = audio;
            info.videoTrack = video;
        }
        AliRtcEngineNotify n = notify;
        if (n != null) n.onRemoteTrackAvailableNotify(uid, audio, video);
    }

    /** A frame of the user's track is drawn only when the track is published, subscribed and bound to a view. */
    void remoteFrame(String uid, AliRtcVideoTrack track, int width, int height) {
        synchronized (this) {
            AliRtcRemoteUserInfo info = remoteUsers.get(uid);
            if (info == null || !info.videoTrack.includes(track) || !isRemoteVideoSubscribed(uid, track)) return;
            AliRtcVideoCanvas canvas = track == AliRtcVideoTrack.AliRtcVideoTrackScreen ? info.screenCanvas : info.cameraCanvas;
            if (canvas == null || canvas.view == null) return;
        }
        AliRtcEngineNotify n = notify;
        if (n != null) n.onFirstRemoteVideoFrameDrawn(uid, track, width, height, elapsed());
    }

    void remoteOffline(String uid, AliRtcUserOfflineReason reason) {
        synchronized (this) {
            if (remoteUsers.remove(uid) == null) return;
        }
        AliRtcEngineNotify n = notify;
        if (n != null) n.onRemoteUserOffLineNotify(uid, reason);
    }

    void networkQuality(String uid, AliRtcNetworkQuality up, AliRtcNetworkQuality down) {
        AliRtcEngineEventListener l = listener;
        if (l != null) l.onNetworkQualityChanged(uid, up, down);
    }

    void connection(boolean lost) {
        AliRtcEngineEventListener l = listener;
        if (l == null) return;
        if (lost) l.onConnectionLost();
        else l.onConnectionRecovery();
    }

    void bye(int code) {
        synchronized (this) {
            inCall = false;
            remoteUsers.clear();
        }
        AliRtcEngineNotify n = notify;
        if (n != null) n.onBye(code);
    }

    private synchronized int elapsed() {
        return (int) (SystemClock.elapsedRealtime() - joinTime);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
