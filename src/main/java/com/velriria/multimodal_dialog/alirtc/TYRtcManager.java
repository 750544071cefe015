/*
 * A process-wide singleton that forwards audio RTC calls to at most one TYRtcEngine. initRTC
 * creates the engine, and releaseRtc drops it. Every other method checks the engine for null
 * first, so before initRTC or after releaseRtc calls do nothing or return a fallback. The fallback
 * is -1 for int results, null for the view and NETWORK_UNKNOWN for network quality. initRTC,
 * pushExternalAudioFrame, releaseRtc and setRtcConfig are synchronized on the instance.
 */
package com.velriria.multimodal_dialog.alirtc;

import android.content.Context;
import android.view.SurfaceView;

import com.velriria.multimodal_dialog.Constant;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCEventCallback;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCExternalCallback;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCTrackCallback;
import com.velriria.multimodal_dialog.data.request.TYRtcConfig;
import com.velriria.multimodal_dialog.util.ConvLog;

public class TYRtcManager {
    /**
     * The one engine; null until initRTC runs and again after releaseRtc.
     */
    private TYRtcEngine rtcEngine;


    /**
     * Delegates to the nested holder, so the instance is built the first time this is called.
     */
    public static TYRtcManager getInstance() {
        return AudioRtcConversationHolder.getInstance();
    }

    private TYRtcManager() {

    }

    public void enableStatsReport(boolean enable) {
        if (rtcEngine != null) {
            rtcEngine.enableStatsReport(enable);
        }
    }

    public int getNetworkQuality() {
        if (rtcEngine != null) {
            return rtcEngine.getNetworkQuality();
        }
        // Fallback when no engine exists, so callers get a defined value instead of a
        // NullPointerException.
        return Constant.NetworkQuality.NETWORK_UNKNOWN;
    }

    public SurfaceView getSurfaceView() {

        if (rtcEngine != null) {
            return rtcEngine.getView();
        }
        return null;
    }

    /**
     * Each call replaces the current engine reference. Callbacks are registered first, then remote
     * audio is unmuted and playout volume set to 100, so a new session starts audible whatever an
     * earlier session set.
     */
    public synchronized void initRTC(Context context, IRTCTrackCallback trackCallback, IRTCEventCallback eventCallback, IRTCExternalCallback externalCallback) {
        rtcEngine = new TYRtcEngine(context);
        rtcEngine.registerCallback(trackCallback,eventCallback,externalCallback);
        rtcEngine.setAudioMute(false);
        rtcEngine.setPlayoutVolume(100);

    }

    public void joinRtcChannel() {
        if (rtcEngine != null) {
            rtcEngine.joinRTCChannel();
        }
    }

    public void leaveRTCChannel()  {
        if (rtcEngine != null) {
            rtcEngine.leaveChannel();
        }
    }

    /**
     * Returns the engine's result, or -1 when no engine exists.
     */
    public int muteLocalMic(boolean isMuteMic) {
        if (rtcEngine != null) {
            return rtcEngine.muteLocalMic(isMuteMic);
        }
        return -1;
    }
    public void muteRemoteAudio(boolean mute) {

        if (rtcEngine != null) {
            rtcEngine.setAudioMute(mute);
        }
    }
    public synchronized int pushExternalAudioFrame(byte[] data, int sampleRate, int channels) {
        if (rtcEngine != null) {
           return rtcEngine.pushExternalAudioFrame(data, sampleRate, channels);
        }
        return -1;
    }


    /**
     * With isDestroy false only the reference is cleared and destroy is not called on the engine,
     * so a later initRTC is needed before any call reaches an engine again.
     */
    public synchronized void releaseRtc(boolean isDestroy)  {
        if (rtcEngine != null) {
            if (isDestroy) {
                rtcEngine.destroy();
            }
            rtcEngine = null;
        }
    }



    /**
     * The message is logged before the null check, so it is logged even when -1 is returned for a
     * missing engine.
     */
    public int sendDataChannelMessage(String msg) {
        ConvLog.i("TYRtcManager" ,"sendDataChannelMessage: " + msg);
        if (rtcEngine != null) {

            return rtcEngine.sendDataChannelMessage(msg);

        }
        return -1;


    }


    public void setPlayoutVolume(int volume) {
        if (rtcEngine != null) {
            rtcEngine.setPlayoutVolume(volume);
        }
    }

    public void setRtcChannelInfo(String appId, String channelId, String userId, String userToken, long timestamp, String nonce, String[] gslbLine, String authServer){
        if (rtcEngine != null) {
            rtcEngine.setChannelInfo(appId,channelId,userId,userToken, timestamp,  nonce, gslbLine, authServer);
        }
    }


    public void setRtcSampleRate(int sampleRate) {

    }



    public synchronized void setRtcConfig(TYRtcConfig config) {
        if (rtcEngine != null) {
            rtcEngine.configParams(config);
        }
    }

    /**
     * Initialization-on-demand holder: INSTANCE is created only when getInstance is first called.
     */
    public static class AudioRtcConversationHolder {
        private final static TYRtcManager INSTANCE = new TYRtcManager();

        private AudioRtcConversationHolder() {}

        public static TYRtcManager getInstance() {
            return INSTANCE;
        }
    }
}
