// Stand-in for Media3's AudioRendererEventListener: only the decoder-released event, and its
// EventDispatcher's minified lambda l that delivers it to the listener.
package androidx.media3.exoplayer.audio;

public interface AudioRendererEventListener {

    void onAudioDecoderReleased(String decoderName);

    final class EventDispatcher {
        private final AudioRendererEventListener listener;

        public EventDispatcher(AudioRendererEventListener listener) {
            this.listener = listener;
        }

        public static void l(EventDispatcher dispatcher, String decoderName) {
            dispatcher.listener.onAudioDecoderReleased(decoderName);
        }
    }
}
