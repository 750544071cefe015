/*
 * Receives VideoChatManager failures such as ERROR_NOT_STARTED from start.
 */
package com.velriria.multimodal_dialog.video;

public interface IVideoChatCallback {
    void onError(int code, String message);
}
