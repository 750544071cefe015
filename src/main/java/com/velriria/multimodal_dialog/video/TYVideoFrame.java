package com.velriria.multimodal_dialog.video;

/**
 * One video frame pushed from outside: raw bytes, their size and pixel format code, and the capture
 * time in milliseconds.
 */
public class TYVideoFrame {
    public final byte[] data;
    public final int width;
    public final int height;
    public final int format;
    public final long timestampMs;

    public TYVideoFrame(byte[] data, int width, int height, int format, long timestampMs) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = format;
        this.timestampMs = timestampMs;
    }
}
