// Stand-in for Media3's AudioSink: only its listener's track-released event and the audio track
// configuration it hands on.
package androidx.media3.exoplayer.audio;

public interface AudioSink {

    interface Listener {
        void onAudioTrackReleased(AudioTrackConfig config);
    }

    final class AudioTrackConfig {
    }
}
