package com.velriria.multimodal_dialog.video;

import java.io.Serializable;

/**
 * Size and frame rate of the video sent in a video chat.
 */
public class TYVideoConfig implements Serializable {
    private final int width;
    private final int height;
    private final int fps;

    public TYVideoConfig(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }
}
