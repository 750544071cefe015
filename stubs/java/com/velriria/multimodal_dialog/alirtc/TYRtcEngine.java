// Stand-in for the SDK's AliRTC engine wrapper (TYRtcEngine over the AliRTC SDK, not available here):
// a plain in-process renderer and media link. It joins when the channel info is complete, takes
// pushed audio/video frames and data-channel messages, and plays the remote side's data-channel
// messages through receiveDataChannelMessage, which reports to the registered callback.
package com.velriria.multimodal_dialog.alirtc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.velriria.multimodal_dialog.Constant;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCEventCallback;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCExternalCallback;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCTrackCallback;
import com.velriria.multimodal_dialog.data.request.TYRtcConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TYRtcEngine {
    /** Join result when appId, channel, user id or token is missing. */
    public static final int ERROR_INVALID_CHANNEL_INFO = -1;
    /** Result of a push or send while not joined. */
    public static final int ERROR_NOT_JOINED = -2;

    private static volatile TYRtcEngine currentEngine;

    /** Channel fields as given to setChannelInfo. */
    public static class ChannelInfo {
        public String appId;
        public String channelId;
        public String userId;
        public String nonce;
        public long timestamp;
        public String token;
        public String[] gslb;
        public String authServer;
    }

    private final Context context;
    private IRTCTrackCallback trackCallback;
    private IRTCEventCallback eventCallback;
    private IRTCExternalCallback externalCallback;
    private ChannelInfo channelInfo;
    private SurfaceView view;
    private boolean statsReport;
    private boolean localMicMuted;
    private boolean joined;
    private boolean videoEnabled;
    private long pushedAudioBytes;
    private int pushedVideoFrames;
    private final List<String> sentMessages = new ArrayList<>();

    public TYRtcEngine(Context context) {
        this.context = context;
        currentEngine = this;
    }

    /** The engine created last and not yet destroyed, or null. */
    public static TYRtcEngine getCurrentEngine() {
        return currentEngine;
    }

    /** Audio source choice; the stand-in takes pushed frames either way. */
    public static void setUseInternalAudio(boolean internal) {
    }

    public synchronized void registerCallback(IRTCTrackCallback track, IRTCEventCallback event,
                                              IRTCExternalCallback external) {
        trackCallback = track;
        eventCallback = event;
        externalCallback = external;
    }

    /** Engine tuning; nothing the stand-in computes depends on it. */
    public void configParams(TYRtcConfig config) {
    }

    public synchronized void enableStatsReport(boolean enable) {
        statsReport = enable;
    }

    public synchronized int getNetworkQuality() {
        return joined ? Constant.NetworkQuality.NETWORK_GOOD : Constant.NetworkQuality.NETWORK_UNKNOWN;
    }

    public synchronized SurfaceView getView() {
        if (view == null) {
            view = new SurfaceView(context);
        }
        return view;
    }

    /** Remote audio is not played here, so its mute and volume have no effect. */
    public void setAudioMute(boolean mute) {
    }

    public void setPlayoutVolume(int volume) {
    }

    /** The channel's auth fields, in TYRtcManager's order. */
    public synchronized void setChannelInfo(String appId, String channelId, String userId, String token,
                                            long timestamp, String nonce, String[] gslb, String authServer) {
        ChannelInfo info = new ChannelInfo();
        info.appId = appId;
        info.channelId = channelId;
        info.userId = userId;
        info.nonce = nonce;
        info.timestamp = timestamp;
        info.token = token;
        info.gslb = gslb;
        info.authServer = authServer;
        channelInfo = info;
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    /** Joins when the channel info is complete and reports the result to RTCJoinChannelResult. */
    public void joinRTCChannel() {
        int result;
        IRTCExternalCallback external;
        synchronized (this) {
            ChannelInfo info = channelInfo;
            boolean complete = info != null && !TextUtils.isEmpty(info.appId) && !TextUtils.isEmpty(info.channelId)
                    && !TextUtils.isEmpty(info.userId) && !TextUtils.isEmpty(info.token);
            result = complete ? 0 : ERROR_INVALID_CHANNEL_INFO;
            joined = complete;
            external = externalCallback;
        }
        track(Log.INFO, "joinChannel result:" + result);
        if (external != null) {
            external.RTCJoinChannelResult(result);
        }
    }

    /** Leaves the channel; with stats on, the session's counts go out as an "AliRtcStats" report. */
    public void leaveChannel() {
        String stats = null;
        IRTCEventCallback event;
        synchronized (this) {
            if (!joined) {
                return;
            }
            joined = false;
            event = eventCallback;
            if (statsReport) {
                try {
                    stats = new JSONObject().put("sent_audio_bytes", pushedAudioBytes)
                            .put("sent_video_frames", pushedVideoFrames)
                            .put("sent_messages", sentMessages.size()).toString();
                } catch (JSONException e) {
                    stats = null;
                }
            }
        }
        track(Log.INFO, "leaveChannel");
        if (stats != null && event != null) {
            event.RTCErrorCallback("AliRtcStats", 0, stats);
        }
    }

    public synchronized boolean isJoined() {
        return joined;
    }

    public synchronized int muteLocalMic(boolean mute) {
        localMicMuted = mute;
        return 0;
    }

    /** 16-bit PCM from outside; counted as sent while joined and the mic is not muted. */
    public synchronized int pushExternalAudioFrame(byte[] data, int sampleRate, int channels) {
        if (!joined) {
            return ERROR_NOT_JOINED;
        }
        if (!localMicMuted) {
            pushedAudioBytes += data.length;
        }
        return 0;
    }

    public synchronized int sendDataChannelMessage(String message) {
        if (!joined) {
            return ERROR_NOT_JOINED;
        }
        sentMessages.add(message);
        return 0;
    }

    public synchronized List<String> getSentDataChannelMessages() {
        return new ArrayList<>(sentMessages);
    }

    public synchronized void enableVideo(int width, int height, int fps, boolean internalVideo) {
        videoEnabled = true;
    }

    public synchronized void disableVideo() {
        videoEnabled = false;
    }

    public synchronized int pushExternalVideoFrame(byte[] data, int width, int height, int format, long timestampMs) {
        if (!joined || !videoEnabled) {
            return ERROR_NOT_JOINED;
        }
        pushedVideoFrames++;
        return 0;
    }

    /** A message from the remote side of the data channel. */
    public void receiveDataChannelMessage(String json) {
        IRTCEventCallback event;
        synchronized (this) {
            event = joined ? eventCallback : null;
        }
        if (event != null) {
            event.RTCDataChannelCallback(json);
        }
    }

    public void destroy() {
        leaveChannel();
        synchronized (this) {
            trackCallback = null;
            eventCallback = null;
            externalCallback = null;
            view = null;
        }
        if (currentEngine == this) {
            currentEngine = null;
        }
    }

    private void track(int level, String message) {
        IRTCTrackCallback track;
        synchronized (this) {
            track = trackCallback;
        }
        if (track != null) {
            track.onConvEventTrackCallback(level, message);
        }
    }
}
