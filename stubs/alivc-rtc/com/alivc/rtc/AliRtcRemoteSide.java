// Stand-in for the Aliyun RTC SDK (com.alivc.rtc, not served by any registry): the far side of the media
// server, for tests and the start example. Remote users join channels here with their tracks; every engine
// in the channel (and any engine that joins later) hears of them through its notify and listener.
package com.alivc.rtc;

import com.alivc.rtc.AliRtcEngine.AliRtcAudioTrack;
import com.alivc.rtc.AliRtcEngine.AliRtcNetworkQuality;
import com.alivc.rtc.AliRtcEngine.AliRtcUserOfflineReason;
import com.alivc.rtc.AliRtcEngine.AliRtcVideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AliRtcRemoteSide {
    /** channel id -> remote user id -> {audio, video} tracks it publishes */
    private static final Map<String, Map<String, Object[]>> users = new HashMap<>();
    /** channel id -> local engines in call there */
    private static final Map<String, List<AliRtcEngine>> engines = new HashMap<>();

    private AliRtcRemoteSide() {
    }

    /** A remote user comes online in the channel, publishing the given tracks. */
    public static void online(String channelId, String userId, AliRtcAudioTrack audio, AliRtcVideoTrack video) {
        for (AliRtcEngine e : put(channelId, userId, audio, video, false)) e.remoteOnline(userId, audio, video);
    }

    /** The remote user now publishes these tracks. */
    public static void changeTracks(String channelId, String userId, AliRtcAudioTrack audio, AliRtcVideoTrack video) {
        for (AliRtcEngine e : put(channelId, userId, audio, video, true)) e.remoteTracks(userId, audio, video);
    }

    /** The remote user's first frame of a track reaches the server. */
    public static void firstFrame(String channelId, String userId, AliRtcVideoTrack track, int width, int height) {
        for (AliRtcEngine e : inChannel(channelId)) e.remoteFrame(userId, track, width, height);
    }

    public static void networkQuality(String channelId, String userId, AliRtcNetworkQuality up, AliRtcNetworkQuality down) {
        for (AliRtcEngine e : inChannel(channelId)) e.networkQuality(userId, up, down);
    }

    public static void offline(String channelId, String userId, AliRtcUserOfflineReason reason) {
        synchronized (AliRtcRemoteSide.class) {
            Map<String, Object[]> inChannel = users.get(channelId);
            if (inChannel == null || inChannel.remove(userId) == null) return;
        }
        for (AliRtcEngine e : inChannel(channelId)) e.remoteOffline(userId, reason);
    }

    /** The engines in the channel lose their connection to the server. */
    public static void connectionLost(String channelId) {
        for (AliRtcEngine e : inChannel(channelId)) e.connection(true);
    }

    public static void connectionRecovered(String channelId) {
        for (AliRtcEngine e : inChannel(channelId)) e.connection(false);
    }

    /** The server sends the engines in the channel away with the given code. */
    public static void bye(String channelId, int code) {
        List<AliRtcEngine> sent;
        synchronized (AliRtcRemoteSide.class) {
            sent = engines.remove(channelId);
        }
        if (sent != null) for (AliRtcEngine e : sent) e.bye(code);
    }

    static void joined(AliRtcEngine engine, String channelId) {
        Map<String, Object[]> present;
        synchronized (AliRtcRemoteSide.class) {
            List<AliRtcEngine> list = engines.get(channelId);
            if (list == null) engines.put(channelId, list = new ArrayList<>());
            list.add(engine);
            Map<String, Object[]> inChannel = users.get(channelId);
            present = inChannel == null ? new LinkedHashMap<>() : new LinkedHashMap<>(inChannel);
        }
        for (Map.Entry<String, Object[]> u : present.entrySet()) {
            engine.remoteOnline(u.getKey(), (AliRtcAudioTrack) u.getValue()[0], (AliRtcVideoTrack) u.getValue()[1]);
        }
    }

    static synchronized void left(AliRtcEngine engine, String channelId) {
        List<AliRtcEngine> list = engines.get(channelId);
        if (list != null) list.remove(engine);
    }

    private static synchronized List<AliRtcEngine> put(String channelId, String userId, AliRtcAudioTrack audio, AliRtcVideoTrack video,
                                                         boolean known) {
        Map<String, Object[]> inChannel = users.get(channelId);
        if (known && (inChannel == null || !inChannel.containsKey(userId))) return new ArrayList<>();
        if (inChannel == null) users.put(channelId, inChannel = new LinkedHashMap<>());
        inChannel.put(userId, new Object[]{audio, video});
        return inChannel(channelId);
    }

    private static synchronized List<AliRtcEngine> inChannel(String channelId) {
        List<AliRtcEngine> list = engines.get(channelId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
