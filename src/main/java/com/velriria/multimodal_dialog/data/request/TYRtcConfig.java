package com.velriria.multimodal_dialog.data.request;

/**
 * RTC settings handed to the engine: whether the engine captures and plays audio itself, volume
 * detection, and the format of audio pushed from outside (16 kHz mono by default).
 */
public class TYRtcConfig {
    private boolean useRtcInternalAudio = true;
    private boolean enableVolumeDetection = false;
    private final ExternalAudioStreamConfig externalAudioStreamConfig = new ExternalAudioStreamConfig();

    public static class ExternalAudioStreamConfig {
        public int channels = 1;
        public int sampleRate = 16000;
    }

    public boolean isUseRtcInternalAudio() {
        return useRtcInternalAudio;
    }

    public void setUseRtcInternalAudio(boolean useRtcInternalAudio) {
        this.useRtcInternalAudio = useRtcInternalAudio;
    }

    public boolean isEnableVolumeDetection() {
        return enableVolumeDetection;
    }

    public void setEnableVolumeDetection(boolean enableVolumeDetection) {
        this.enableVolumeDetection = enableVolumeDetection;
    }

    public ExternalAudioStreamConfig getExternalAudioStreamConfig() {
        return externalAudioStreamConfig;
    }
}
