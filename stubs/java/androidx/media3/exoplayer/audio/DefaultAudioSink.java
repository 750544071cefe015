// Stand-in for Media3's DefaultAudioSink: only b, the minified lambda that tells the sink's
// listener that an audio track with the given configuration was released.
package androidx.media3.exoplayer.audio;

public final class DefaultAudioSink {

    public static void b(AudioSink.Listener listener, AudioSink.AudioTrackConfig config) {
        listener.onAudioTrackReleased(config);
    }
}
