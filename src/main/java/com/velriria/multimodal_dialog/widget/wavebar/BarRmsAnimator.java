package com.velriria.multimodal_dialog.widget.wavebar;

/**
 * Moves one bar with the voice level. onRmsChanged sets the target height from the level in dB
 * (the SpeechRecognizer range, MIN_RMS_DB..MAX_RMS_DB, clamped); each animate() frame moves the
 * bar halfway to the target while started. stop() returns it to its resting height.
 */
public class BarRmsAnimator implements BarParamsAnimator {
    static final float MIN_RMS_DB = -2f;
    static final float MAX_RMS_DB = 10f;

    private final RecognitionBar bar;
    private float targetHeight;
    private boolean running;

    public BarRmsAnimator(RecognitionBar bar) {
        this.bar = bar;
        this.targetHeight = bar.getMinHeight();
    }

    public void onRmsChanged(float rmsdB) {
        float level = (Math.max(MIN_RMS_DB, Math.min(MAX_RMS_DB, rmsdB)) - MIN_RMS_DB) / (MAX_RMS_DB - MIN_RMS_DB);
        targetHeight = bar.getMinHeight() + (bar.getMaxHeight() - bar.getMinHeight()) * level;
    }

    @Override
    public void animate() {
        if (running) {
            bar.setHeight(bar.getHeight() + (targetHeight - bar.getHeight()) / 2);
        }
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
        targetHeight = bar.getMinHeight();
        bar.setHeight(bar.getMinHeight());
    }
}
