/*
 * Turns the dialog's callbacks into player, microphone and screen changes for the conversation
 * activity. Synthesized speech goes straight into the activity's AudioPlayer queue. The
 * output-started and output-completed events open and close each response there, so the player
 * sees pause(true), play(), the audio, then isFinishSend(true). In half-duplex, non-RTC mode a
 * sentence end pauses the recorder and the next LISTENING state resumes it, so the microphone
 * stays off between those two callbacks. Speech timeout, conversation completion and a terminating
 * failure each post state code 8 to the activity.
 */
package com.velriria.multimodal_dialog;

import android.view.SurfaceView;

import com.alibaba.ty.conv.ConvConstants;
import com.alibaba.ty.conv.ConvEvent;
import com.velriria.multimodal_dialog.data.IDialogCallback;
import com.velriria.multimodal_dialog.data.TYError;

import org.json.JSONObject;

/**
 * MultimodalConversationActivity's dialog callback. It is called on the dialog's threads and hands
 * every UI change to the activity's UI thread: state changes as MultiModalDialogArgRunnable,
 * readiness as MultiModalDialogRunnable, texts as ConversationActivityStringRunnable (0 toast,
 * 1 log, 2 speaking text, 3 reply text) and states as ConversationActivityRunnable.
 */
public final class ConversationDialogCallback implements IDialogCallback {
    /**
     * The activity's recorder, player, dialog and params are read through this reference. onCreate
     * builds all four before creating this callback, so none is null when the first callback
     * arrives, though multiModalDialog can later be cleared.
     */
    private final MultimodalConversationActivity activity;

    ConversationDialogCallback(MultimodalConversationActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs on the UI thread. Outside RTC mode, listening is where the recorder resumes after a
     * half-duplex sentence end paused it.
     */
    static void handleDialogStateChanged(ConversationDialogCallback callback, ConvConstants.DialogState state) {
        MultimodalConversationActivity activity = callback.activity;
        // Code handed to ConversationActivityRunnable; any state besides LISTENING, THINKING and
        // RESPONDING maps to 5.
        int code;
        switch (state) {
            case DIALOG_LISTENING:
                // RTC mode is skipped here just as in the sentence-end pause, so resume and pause
                // stay paired.
                if (activity.authParams.getChainMode() != Constant.ChainMode.RTC) {
                    activity.audioRecorder.resume();
                }
                code = 2;
                break;
            case DIALOG_THINKING:
                code = 3;
                break;
            case DIALOG_RESPONDING:
                code = 4;
                break;
            default:
                code = 5;
                break;
        }
        // Run directly instead of posted, as this method already runs on the UI thread.
        new ConversationActivityRunnable(activity, code).run();
    }

    /**
     * Runs on the UI thread once the conversation has started.
     */
    static void handleDialogEvent(ConversationDialogCallback callback) {
        MultimodalConversationActivity.appendLog(callback.activity, "对话准备完成，请说话");
    }

    private void post(Runnable runnable) {
        // runOnUiThread runs the runnable at once when called on the UI thread and queues it
        // otherwise, so posts from one callback thread keep their order.
        activity.runOnUiThread(runnable);
    }

    private void postText(String text, int code) {
        post(new ConversationActivityStringRunnable(activity, text, code));
    }

    @Override
    public void onSpeechTimeout(long timeout) {
        // Nobody spoke within the dialog timeout: the conversation ends.
        postText("语音输入超时: " + timeout + "ms", 1);
        post(new ConversationActivityRunnable(activity, 8));
    }

    @Override
    public void onReadyToSpeech() {
        post(new MultiModalDialogRunnable(this, 7));
    }

    @Override
    public void onStartResult(boolean isSuccess, TYError error) {
        // Success posts state code 0. Failure toasts and logs the error's toString, which is then
        // posted as state code 1; for example, code 7 with message x gives text ending in
        // TYError{code=7, message=x}, and a null error prints as null.
        if (isSuccess) {
            post(new ConversationActivityRunnable(activity, 0));
        } else {
            postText("连接失败: " + error, 0);
            postText("连接失败: " + error, 1);
            post(new ConversationActivityRunnable(activity, 1));
        }
    }

    @Override
    public void onKeyWordSpotted(String keyWord, Constant.KeyWordsType type) {
        postText("唤醒: " + keyWord, 0);
    }

    @Override
    public void onInterruptResult(boolean isSuccess, TYError error) {
        if (isSuccess) {
            // Flushes the queued reply and stops the track before the UI is told. With notifyOver
            // false and playing cleared, the play loop reports no playOver, so no
            // sendResponseEnded goes out for the cut reply.
            activity.audioPlayer.stop(true, false);
            post(new ConversationActivityRunnable(activity, 6));
        } else {
            postText("打断失败: " + error, 1);
        }
    }

    @Override
    public void onGotRenderView(SurfaceView surfaceView) {
    }

    @Override
    public void onErrorReceived(TYError error) {
        postText("错误: " + error.getMessage(), 0);
        postText("错误: " + error.getMessage(), 1);
    }

    @Override
    public void onPlaybackAudioData(byte[] data) {
    }

    @Override
    public void onConvSoundLevelCallback(float convSoundLevel, Constant.TYVolumeSourceType source) {
    }

    @Override
    public void onConvEventCallback(ConvEvent event) {
        switch (event.getEventType()) {
            case EVENT_HUMAN_SPEAKING_DETAIL:
                postText(outputText(event.getResponse()), 2);
                break;
            case EVENT_RESPONDING_DETAIL:
                postText(outputText(event.getResponse()), 3);
                break;
            case EVENT_SENTENCE_END:
                // Half duplex: the microphone stays off until the dialog listens again.
                MultiModalDialog dialog = activity.multiModalDialog;
                // The dialog is read once into a local because finishConversation can null the
                // field on the UI thread while this runs on a dialog thread.
                if (dialog != null && !dialog.isDuplexMode() && activity.authParams.getChainMode() != Constant.ChainMode.RTC) {
                    activity.audioRecorder.pause();
                }
                break;
            case EVENT_DATA_OUTPUT_STARTED:
                // pause(true) drops leftover audio and clears started, so the first chunk of this
                // reply triggers playStart again; play() then resets finishSend because playing is
                // now false. Speech queued before this event is dropped by that flush.
                activity.audioPlayer.pause(true);
                activity.audioPlayer.play();
                break;
            case EVENT_DATA_OUTPUT_COMPLETED:
                // The player reports playOver only once its queue is empty and at least one chunk
                // was written, so a response with no audio never reaches playOver.
                activity.audioPlayer.isFinishSend(true);
                break;
            case EVENT_CONVERSATION_COMPLETED:
                post(new ConversationActivityRunnable(activity, 8));
                break;
            case EVENT_CONVERSATION_FAILED:
                // A terminating failure ends the dialog; onErrorReceived has shown it.
                if (event.getTerminate()) {
                    post(new ConversationActivityRunnable(activity, 8));
                }
                break;
            default:
                break;
        }
    }

    /**
     * payload.output.text of a detail event, or "" when the response has none.
     */
    private static String outputText(String response) {
        try {
            // Any failure, including a null or non-JSON response or a missing payload or output
            // object, is caught, and optString gives "" when text is absent. Example:
            // {"payload":{"output":{"text":"hi"}}} gives "hi", while {"payload":{}} gives "".
            return new JSONObject(response).getJSONObject("payload").getJSONObject("output").optString("text");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void onConvStateChangedCallback(ConvConstants.DialogState state) {
        post(new MultiModalDialogArgRunnable(this, 2, state));
    }

    @Override
    public void onSynthesizedSpeech(byte[] data) {
        // Only queues the chunk and returns, since null or empty chunks are dropped by
        // setAudioData. Writing to the track happens on the player's own thread.
        activity.audioPlayer.setAudioData(data);
    }

    @Override
    public void onDebugInfoTrack(int ipindex, Constant.TYDebugInfoType type, String info) {
    }
}
