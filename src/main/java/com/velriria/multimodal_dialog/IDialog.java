/*
 * Contract for one multimodal dialog session: build a conversation from request parameters and a
 * callback, start and stop it with a token and dialog id, control speech and interruption, push
 * audio bytes and video frames, report when a response starts and ends, request a response, set a
 * timeout, read network quality and upload an image with a Context.
 */
package com.velriria.multimodal_dialog;

import android.content.Context;

import com.velriria.multimodal_dialog.data.IDialogCallback;
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam;
import com.velriria.multimodal_dialog.oss.OssParam;
import com.velriria.multimodal_dialog.oss.OssUploadCallBack;
import com.velriria.multimodal_dialog.video.IVideoChatPushFrameCallback;
import com.velriria.multimodal_dialog.video.TYVideoFrame;

import org.json.JSONObject;

public interface IDialog {

    void createConversation(MultiModalRequestParam param, IDialogCallback callback);

    void interrupt();

    void cancelSpeech();

    void startSpeech();

    void stopSpeech();

    void sendVideoFrame(TYVideoFrame tyVideoFrame, IVideoChatPushFrameCallback callback);

    void start(String token, String dialogId);

    void sendAudioData(byte[] buffer);

    void stop();

    void destroy();

    void sendResponseStarted();

    void sendResponseEnded();

    void setDialogTimeout(long timeout);

    void requestToRespond(String requestType, String requestText, JSONObject requestParameter);

    boolean isDuplexMode();

    int getNetworkQuality();

    void ossUploadImg(Context context, OssParam ossParam, OssUploadCallBack callback);
}
