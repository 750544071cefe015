package com.velriria.multimodal_dialog.data.request;

/**
 * RTC settings handed to the engine: whether the engine captures and plays audio itself, and the
 * format of audio pushed from outside (16 kHz mono by default). Volume detection is not read.
 */
public class TYRtcConfig {
    private boolean useRtcInternalAudio = true;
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

    public void setEnableVolumeDetection(boolean enableVolumeDetection) {
    }

    public ExternalAudioStreamConfig getExternalAudioStreamConfig() {
        return externalAudioStreamConfig;
    }
}
