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
        public int sampleRate;
        public int channels;

        public RTCAudioFrame(byte[] data, int sampleRate, int channels) {
            this.data = data;
            this.sampleRate = sampleRate;
            this.channels = channels;
        }
    }

    /**
     * One video frame as raw bytes of the given size and format.
     */
    class RTCVideoFrame {
        public byte[] data;
        public int width;
        public int height;
        public int format;

        public RTCVideoFrame(byte[] data, int width, int height, int format) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.format = format;
        }
    }

    void RTCJoinChannelResult(int result);

    void RTCCapturedAudioFrameCallback(RTCAudioFrame audioFrame);

    void RTCPlaybackAudioFrameCallback(RTCAudioFrame audioFrame);

    void RTCPlaybackAudioVolumeCallback(int volume);

    void RTCFirstFrameCallback(int timeCost);

    void RTCVideoFrameCallback(RTCVideoFrame videoFrame);

    void RTCSwitchChatTypeResult(boolean result);
}
