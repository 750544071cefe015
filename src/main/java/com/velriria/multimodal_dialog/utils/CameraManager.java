/*
 * A single instance guards the one camera field with synchronized init and destroy. init does
 * nothing while a camera is open, so a new preview size needs destroy first. It takes the first
 * camera facing back, or id 0 when none does. If opening or configuring throws, destroy runs and
 * camera is null again, so init can be retried.
 */
package com.velriria.multimodal_dialog.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.velriria.multimodal_dialog.util.ConvLog;

import java.util.List;

/**
 * Holds the camera used for video chat: init opens the back camera (the first one if there is no
 * back camera) with the supported preview size closest to the one asked for; destroy releases it.
 * Without the CAMERA permission or a camera nothing is opened.
 */
@SuppressWarnings("deprecation")
public class CameraManager {
    private static final String TAG = "CameraManager";
    private static final CameraManager INSTANCE = new CameraManager();
    /**
     * Null whenever no camera is open.
     */
    private Camera camera;

    public static CameraManager getInstance() {
        return INSTANCE;
    }

    private CameraManager() {
    }

    public synchronized void init(Context context, int width, int height) {
        if (camera != null) {
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || Camera.getNumberOfCameras() == 0) {
            ConvLog.w(TAG, "no camera or no CAMERA permission");
            return;
        }
        // Stays 0 when the loop finds no back-facing camera.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
                break;
            }
        }
        try {
            camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            // closest returns null when the parameters list no sizes; the camera then keeps its
            // default preview size.
            Camera.Size size = closest(params.getSupportedPreviewSizes(), width, height);
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
                camera.setParameters(params);
            }
        } catch (RuntimeException e) {
            ConvLog.e(TAG, "open camera failed:" + e.getMessage());
            // Releases a camera that opened but could not be configured; if Camera.open itself
            // threw, camera is still null and this does nothing.
            destroy();
        }
    }

    public synchronized void destroy() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private static Camera.Size closest(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size size : sizes) {
            // Compares pixel counts only, not aspect ratio. Asking for 1280x720 (921,600) picks
            // 960x720 (diff 230,400) over 1280x960 (diff 307,200). On a tie the earlier size wins
            // because the test is strict. The long casts keep large products from overflowing int.
            long diff = Math.abs((long) size.width * size.height - (long) width * height);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }
}
