/*
 * Forwards every call to one BarRmsAnimator per RecognitionBar, so a whole set of bars animates
 * together from one volume level.
 */
package com.velriria.multimodal_dialog.widget.wavebar;

import java.util.ArrayList;
import java.util.List;

/**
 * 聆听动画，音量动画
 */
public class RmsAnimator implements BarParamsAnimator {

    private final List<BarRmsAnimator> barAnimators = new ArrayList<>();

    /**
     * Builds one per-bar animator for each bar, in list order; with an empty list, every call does
     * nothing.
     */
    public RmsAnimator(List<RecognitionBar> bars) {

        for (RecognitionBar bar : bars) {
            barAnimators.add(new BarRmsAnimator(bar));
        }
    }

    @Override
    public void animate() {
        for (BarRmsAnimator animator : barAnimators) {
            animator.animate();
        }
    }

    /**
     * Every bar receives the same rmsdB value, and BarRmsAnimator decides how each bar responds to
     * it.
     */
    public void onRmsChanged(float rmsdB) {
        for (BarRmsAnimator animator : barAnimators) {
            animator.onRmsChanged(rmsdB);
        }
    }

    @Override
    public void start() {
        for (BarRmsAnimator animator : barAnimators) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        for (BarRmsAnimator animator : barAnimators) {
            animator.stop();
        }
    }

}
