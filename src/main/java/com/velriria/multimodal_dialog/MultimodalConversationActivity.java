/*
 * Wires the microphone, the dialog and the player into one loop. Recorder buffers go to the dialog
 * in onRecorderData, and the dialog's speech reaches the AudioPlayer through
 * ConversationDialogCallback. The player's first chunk, played audio and drained end go back as
 * sendResponseStarted, sendRefData and sendResponseEnded. The multiModalDialog field is the shared
 * switch: callbacks copy it to a local and do nothing once finishConversation or onDestroy has set
 * it to null. onCreate must build the recorder and player before creating the conversation, and
 * calls start last.
 */
package com.velriria.multimodal_dialog;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvito.MultimodalConversation;
import com.velriria.multimodal_dialog.data.MultimodalParams;
import com.velriria.multimodal_dialog.record.IRecorderCallback;
import com.velriria.multimodal_dialog.record.TYAudioRecorder;
import com.velriria.multimodal_dialog.util.ThreadPoolUtil;

/**
 * The SDK's own conversation screen: runs one MultiModalDialog with the microphone and a player,
 * and shows the dialog state, a log, what the user says and the reply. Its UI updates are the
 * static methods that ConversationActivityRunnable and ConversationActivityStringRunnable call;
 * its dialog callback is ConversationDialogCallback.
 */
public class MultimodalConversationActivity extends Activity implements IRecorderCallback, AudioPlayerCallback {
    /**
     * Read from the launching intent with no null check, so the intent must carry it under
     * KEY_AUTH_PARAM or onCreate fails.
     */
    MultimodalParams authParams;
    /**
     * Cleared to null when the conversation ends; readers on other threads copy it to a local
     * before use.
     */
    MultiModalDialog multiModalDialog;
    TYAudioRecorder audioRecorder;
    AudioPlayer audioPlayer;

    TextView tvState;
    TextView tvLogs;
    TextView tvSpeaking;
    TextView tvResponding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authParams = (MultimodalParams) getIntent().getSerializableExtra(MultimodalConversation.KEY_AUTH_PARAM);
        initViews();
        // Recorder and player first: the dialog's callbacks use them.
        audioRecorder = new TYAudioRecorder("", this, this, MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        // The track is 16-bit mono at 48000 Hz, so speech at any other rate plays at the wrong
        // speed. Its buffer is max(minimum buffer, 48000 / 5 = 9600 bytes), which is at least 100
        // ms of audio.
        audioPlayer = new AudioPlayer(this, 48000);
        multiModalDialog = new MultiModalDialog(this, authParams.getUrl(), authParams.getChainMode(),
                authParams.getWorkspaceId(), authParams.getAppid(), authParams.getDialogMode());
        if (!TextUtils.isEmpty(authParams.getModelId())) {
            // setModel is called only for a non-empty id.
            multiModalDialog.setModel(authParams.getModelId());
        }
        // Dialog timeout in milliseconds; when it passes without speech, onSpeechTimeout ends the
        // screen.
        multiModalDialog.setDialogTimeout(10000);
        multiModalDialog.createConversation(MultimodalConversation.buildRequestParams(authParams), new ConversationDialogCallback(this));
        // In push-to-talk mode the recorder is not resumed here; ConversationDialogCallback resumes it
        // when the dialog reaches LISTENING.
        if (!multiModalDialog.isPush2TalkMode()) {
            ThreadPoolUtil.runOnSubThread(audioRecorder::resume);
        }
        // start comes last, after createConversation has installed the callback.
        multiModalDialog.start(authParams.getApiKey(), "");
    }

    private void initViews() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        tvState = new TextView(this);
        tvSpeaking = new TextView(this);
        tvResponding = new TextView(this);
        tvLogs = new TextView(this);
        tvLogs.setText("等待对话开始...");
        ScrollView logScroll = new ScrollView(this);
        logScroll.addView(tvLogs);
        root.addView(tvState);
        root.addView(tvSpeaking);
        root.addView(tvResponding);
        // Height 0 with weight 1 lets the log scroll area take all the height the three text views
        // leave.
        root.addView(logScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        // finishConversation may already have destroyed the dialog and cleared the field, hence
        // the check.
        if (multiModalDialog != null) {
            multiModalDialog.destroy();
            multiModalDialog = null;
        }
        // stop drops queued audio and stops the track. releaseAudioTrack(true) then frees the
        // track and interrupts the play thread so it exits.
        audioPlayer.stop(true, false);
        audioPlayer.releaseAudioTrack(true);
        audioRecorder.pause();
        super.onDestroy();
    }

    // UI updates, run on the UI thread through ConversationActivityRunnable / ConversationActivityStringRunnable

    private static void showState(MultimodalConversationActivity activity, String state) {
        activity.tvState.setText(state);
        // Each state shown is also appended to the log.
        appendLog(activity, state);
    }

    static void refreshConnectedState(MultimodalConversationActivity activity) {
        showState(activity, "已连接");
    }

    static void refreshDisconnectedState(MultimodalConversationActivity activity) {
        showState(activity, "未连接");
    }

    static void refreshListeningState(MultimodalConversationActivity activity) {
        showState(activity, "\uD83C\uDFA4 你说，我正在听");
    }

    static void refreshThinkingState(MultimodalConversationActivity activity) {
        showState(activity, "\uD83E\uDD14 我正在想");
    }

    static void refreshRespondingState(MultimodalConversationActivity activity) {
        MultiModalDialog dialog = activity.multiModalDialog;
        // Only duplex mode is shown as interruptible; a null dialog counts as half duplex.
        showState(activity, dialog != null && dialog.isDuplexMode()
                ? "\uD83D\uDD0A 我正在说，可随时打断" : "\uD83D\uDD0A 我正在说，暂不支持语音打断");
    }

    static void refreshIdleState(MultimodalConversationActivity activity) {
        showState(activity, "空闲");
    }

    static void refreshInterruptedState(MultimodalConversationActivity activity) {
        showState(activity, "已打断");
    }

    static void refreshStoppedState(MultimodalConversationActivity activity) {
        showState(activity, "对话已结束");
    }

    /**
     * Stops and destroys the dialog, silences the microphone and closes the screen.
     */
    static void finishConversation(MultimodalConversationActivity activity) {
        MultiModalDialog dialog = activity.multiModalDialog;
        if (dialog != null) {
            // The field is cleared before stop and destroy. Callbacks arriving meanwhile find null
            // and stop forwarding audio, and onDestroy has nothing left to destroy.
            activity.multiModalDialog = null;
            dialog.stop();
            dialog.destroy();
        }
        activity.audioRecorder.pause();
        refreshStoppedState(activity);
        // finish leads to onDestroy, which stops and releases the player.
        activity.finish();
    }

    static void showToast(MultimodalConversationActivity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    static void appendLog(MultimodalConversationActivity activity, String msg) {
        // A newline comes before each line, so the first one lands under the placeholder set in
        // initViews.
        activity.tvLogs.append("\n" + msg);
    }

    static void updateSpeakingText(MultimodalConversationActivity activity, String text) {
        activity.tvSpeaking.setText("我: " + text);
    }

    static void updateRespondingText(MultimodalConversationActivity activity, String text) {
        activity.tvResponding.setText("AI: " + text);
    }

    // IRecorderCallback: microphone audio goes to the dialog

    @Override
    public void onRecordStateChanged(TYAudioRecorder.RecordState state) {
    }

    @Override
    public int onRecorderData(byte[] buffer, int len, boolean muted) {
        MultiModalDialog dialog = multiModalDialog;
        // Audio is sent unless in RTC mode with the RTC engine's own audio. Non-RTC always sends,
        // RTC with internal audio sends nothing, and RTC without it sends.
        if (dialog != null && (authParams.getChainMode() != Constant.ChainMode.RTC || !MultiModalDialog.isRtcUseInternalAudio())) {
            dialog.sendAudioData(buffer);
        }
        return 0;
    }

    @Override
    public void onRecorderStart() {
    }

    @Override
    public void onRecorderStop() {
    }

    // AudioPlayerCallback: playback start/end and the reference audio go to the dialog

    @Override
    public void playStart() {
        // Called on the player's thread for the first chunk written in a response.
        MultiModalDialog dialog = multiModalDialog;
        if (dialog != null) {
            dialog.sendResponseStarted();
        }
    }

    @Override
    public int onPlayerData(byte[] buffer, int size) {
        MultiModalDialog dialog = multiModalDialog;
        // Played audio goes back as reference only in duplex mode.
        if (dialog != null && dialog.isDuplexMode()) {
            dialog.sendRefData(buffer);
        }
        return 0;
    }

    @Override
    public void playOver(boolean end, int reason) {
        // Reached only when a response drains after isFinishSend(true). stop and pause(true) clear
        // started first, so an interrupted reply sends no sendResponseEnded.
        MultiModalDialog dialog = multiModalDialog;
        if (dialog != null) {
            dialog.sendResponseEnded();
        }
    }

    /**
     * The remaining player callbacks are left empty by this screen.
     */
    @Override
    public void showLog(String tag, String line) {
    }

    @Override
    public void playSoundLevel(int level) {
    }

    @Override
    public void playerStateChanged(int state) {
    }
}
