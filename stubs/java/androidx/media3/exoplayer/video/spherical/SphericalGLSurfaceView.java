// Stand-in for Media3's SphericalGLSurfaceView: only b, the minified lambda that turns the
// renderer's new SurfaceTexture into the view's video surface and tells the listeners.
package androidx.media3.exoplayer.video.spherical;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SphericalGLSurfaceView extends GLSurfaceView {

    public interface VideoSurfaceListener {
        void onVideoSurfaceCreated(Surface surface);
    }

    private final List<VideoSurfaceListener> listeners = new CopyOnWriteArrayList<>();
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    public SphericalGLSurfaceView(Context context) {
        super(context);
    }

    public void addVideoSurfaceListener(VideoSurfaceListener listener) {
        listeners.add(listener);
    }

    public static void b(SphericalGLSurfaceView view, SurfaceTexture surfaceTexture) {
        SurfaceTexture oldTexture = view.surfaceTexture;
        Surface oldSurface = view.surface;
        view.surfaceTexture = surfaceTexture;
        view.surface = new Surface(surfaceTexture);
        for (VideoSurfaceListener listener : view.listeners) {
            listener.onVideoSurfaceCreated(view.surface);
        }
        if (oldTexture != null) {
            oldTexture.release();
        }
        if (oldSurface != null) {
            oldSurface.release();
        }
    }
}
