/*
 * Shared contract for wave-bar animators, which are started, animated and stopped.
 */
package com.velriria.multimodal_dialog.widget.wavebar;

public interface BarParamsAnimator {

    void animate();

    void start();

    void stop();

}
