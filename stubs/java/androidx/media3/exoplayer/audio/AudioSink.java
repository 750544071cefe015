// Stand-in for Media3's AudioSink: only its listener's track-released event and the audio track
// configuration it reports.
package androidx.media3.exoplayer.audio;

public interface AudioSink {

    interface Listener {
        void onAudioTrackReleased(AudioTrackConfig config);
    }

    final class AudioTrackConfig {
        public final int encoding;
        public final int sampleRate;
        public final int channelConfig;

        public AudioTrackConfig(int encoding, int sampleRate, int channelConfig) {
            this.encoding = encoding;
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
        }
    }
}
