package com.velriria.multimodal_dialog.widget.wavebar;

/**
 * One bar of the wave view: its height moves between its resting height and maxHeight.
 */
public class RecognitionBar {
    private final float minHeight;
    private final float maxHeight;
    private float height;

    public RecognitionBar(float height, float maxHeight) {
        this.minHeight = height;
        this.maxHeight = maxHeight;
        this.height = height;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Clamped to minHeight..maxHeight.
     */
    public void setHeight(float height) {
        this.height = Math.max(minHeight, Math.min(maxHeight, height));
    }

    public float getMinHeight() {
        return minHeight;
    }

    public float getMaxHeight() {
        return maxHeight;
    }
}
