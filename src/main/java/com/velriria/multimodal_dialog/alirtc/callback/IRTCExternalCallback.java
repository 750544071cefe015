package com.velriria.multimodal_dialog.alirtc.callback;

/**
 * Channel join result, captured and played audio, volume, first remote frame, video frames and the
 * result of switching the chat type.
 */
public interface IRTCExternalCallback {

    /**
     * 16-bit PCM audio of one frame.
     */
    class RTCAudioFrame {
        public byte[] data;
    }

    /**
     * One video frame.
     */
    class RTCVideoFrame {
    }

    void RTCJoinChannelResult(int result);

    void RTCCapturedAudioFrameCallback(RTCAudioFrame audioFrame);

    void RTCPlaybackAudioFrameCallback(RTCAudioFrame audioFrame);

    void RTCPlaybackAudioVolumeCallback(int volume);

    void RTCFirstFrameCallback(int timeCost);

    void RTCVideoFrameCallback(RTCVideoFrame videoFrame);

    void RTCSwitchChatTypeResult(boolean result);
}
