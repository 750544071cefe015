package com.velriria.multimodal_dialog.video;

/**
 * Result of pushing one video frame: 0 when the RTC engine took it, else an error code.
 */
public interface IVideoChatPushFrameCallback {
    void onPushFrameResult(int result);
}
