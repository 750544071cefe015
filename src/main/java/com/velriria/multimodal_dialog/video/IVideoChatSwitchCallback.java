package com.velriria.multimodal_dialog.video;

/**
 * Result of switching between voice and video chat.
 */
public interface IVideoChatSwitchCallback {
    void onSwitchChatTypeResult(boolean result, String message);
}
