/*
 * A single instance whose methods all synchronize on it; sendVideoFrame only holds the lock to
 * read engine. Calls go in this order: init stores the error callback, set and setUseInternalVideo
 * prepare the config, start binds the current TYRtcEngine and enables video, and release disables
 * it and drops the engine. sendVideoFrame and setVideoContainer use the bound engine, and
 * setVideoContainer falls back to the current engine before start. Adding and removing views is
 * posted to the given handler rather than run on the caller's thread.
 */
package com.velriria.multimodal_dialog.video;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.velriria.multimodal_dialog.alirtc.TYRtcEngine;
import com.velriria.multimodal_dialog.util.ConvLog;

/**
 * The video side of an RTC chat. start() turns on video in the current RTC engine with the set
 * config; frames given to sendVideoFrame are then pushed to that engine. The engine's view is
 * shown in the container given to setVideoContainer.
 */
public class VideoChatManager {
    private static final String TAG = "VideoChatManager";
    /**
     * Returned through IVideoChatPushFrameCallback and IVideoChatCallback.onError as negative
     * codes, apart from the engine's own push results.
     */
    public static final int ERROR_NOT_STARTED = -1;
    public static final int ERROR_INTERNAL_VIDEO = -2;

    private static final VideoChatManager INSTANCE = new VideoChatManager();

    private IVideoChatCallback callback;
    private TYVideoConfig config;
    /**
     * Read at start to pick the engine mode and again by each sendVideoFrame; changing it after
     * start alters only the frame check.
     */
    private boolean useInternalVideo = true;
    private TYRtcEngine engine;
    private ViewGroup videoContainer;
    private Handler renderHandler;
    private SurfaceView shownView;

    public static VideoChatManager getInstance() {
        return INSTANCE;
    }

    private VideoChatManager() {
    }

    public synchronized void init(Context context, IVideoChatCallback callback) {
        this.callback = callback;
    }

    public synchronized void set(TYVideoConfig config) {
        this.config = config;
    }

    public synchronized void setUseInternalVideo(boolean useInternalVideo) {
        this.useInternalVideo = useInternalVideo;
    }

    public synchronized void start() {
        TYRtcEngine current = TYRtcEngine.getCurrentEngine();
        // With no callback set, this failure goes unreported.
        if (current == null || config == null) {
            if (callback != null) {
                callback.onError(ERROR_NOT_STARTED, current == null ? "no RTC engine" : "no video config");
            }
            return;
        }
        engine = current;
        engine.enableVideo(config.getWidth(), config.getHeight(), config.getFps(), useInternalVideo);
        ConvLog.i(TAG, "video started, internal:" + useInternalVideo);
    }

    /**
     * Frames from outside are taken only while started with external video.
     */
    public void sendVideoFrame(TYVideoFrame frame, IVideoChatPushFrameCallback pushCallback) {
        int result;
        TYRtcEngine current;
        synchronized (this) {
            // Only the engine reference is read under the lock, so the push itself runs without
            // holding the manager.
            current = engine;
        }
        // Before start, or after release, every frame gets -1; with internal video it gets -2;
        // otherwise the engine's push result is passed on.
        if (current == null) {
            result = ERROR_NOT_STARTED;
        } else if (useInternalVideo) {
            result = ERROR_INTERNAL_VIDEO;
        } else {
            result = current.pushExternalVideoFrame(frame.data, frame.width, frame.height, frame.format,
                    frame.timestampMs);
        }
        if (pushCallback != null) {
            pushCallback.onPushFrameResult(result);
        }
    }

    /**
     * Adds the engine's view to the container on the handler's thread.
     */
    public synchronized void setVideoContainer(ViewGroup container, Handler renderHandler) {
        // The old view's removal is posted on the previous handler before the new handler is
        // stored.
        removeShownView();
        videoContainer = container;
        this.renderHandler = renderHandler;
        // Before start this uses the current engine, so a view can be shown ahead of enabling
        // video.
        TYRtcEngine current = engine != null ? engine : TYRtcEngine.getCurrentEngine();
        if (current != null) {
            SurfaceView view = current.getView();
            shownView = view;
            // The handler must not be null when an engine exists; the add runs later, on the
            // handler's thread.
            renderHandler.post(() -> container.addView(view));
        }
    }

    private void removeShownView() {
        if (videoContainer != null && shownView != null) {
            ViewGroup container = videoContainer;
            SurfaceView view = shownView;
            renderHandler.post(() -> container.removeView(view));
        }
        // Cleared even when nothing was posted, so the next removal never targets a stale view.
        shownView = null;
    }

    public synchronized void release() {
        if (engine != null) {
            engine.disableVideo();
            engine = null;
        }
        // The handler is kept, but with the container cleared a later setVideoContainer starts
        // without anything to remove.
        removeShownView();
        videoContainer = null;
    }
}
