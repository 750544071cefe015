/*
 * Runs a voice-and-video dialog session on top of an Android activity: launch stores the activity
 * and parameters, then creates a UI handler, the microphone recorder, a 48000 Hz audio player, the
 * camera manager and the dialog object, and starts the dialog. Microphone chunks flow from the
 * recorder callback into the dialog, synthesized speech flows from the dialog callback into the
 * player, and the player callback reports playback start, playback end and played audio back to
 * the dialog. Dialog events are parsed as JSON into transcript lines, status text and tool
 * commands; commands run on worker threads and answer through requestToRespond. All text leaves
 * through ResponseCallback, so it should be set before launch, and currentState and
 * isExecutingCommand are shared between SDK callback threads and command workers.
 */
package com.calvito;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.alibaba.ty.conv.ConvConstants;
import com.alibaba.ty.conv.ConvEvent;
import com.velriria.multimodal_dialog.AudioPlayer;
import com.velriria.multimodal_dialog.AudioPlayerCallback;
import com.velriria.multimodal_dialog.Constant;
import com.velriria.multimodal_dialog.MultiModalDialog;
import com.velriria.multimodal_dialog.data.IDialogCallback;
import com.velriria.multimodal_dialog.data.MultimodalParams;
import com.velriria.multimodal_dialog.data.TYError;
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam;
import com.velriria.multimodal_dialog.record.IRecorderCallback;
import com.velriria.multimodal_dialog.record.TYAudioRecorder;
import com.velriria.multimodal_dialog.util.ThreadPoolUtil;
import com.velriria.multimodal_dialog.utils.CameraManager;
import com.velriria.multimodal_dialog.utils.FunctionParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultimodalConversation implements DefaultLifecycleObserver {
    public static final String KEY_AUTH_PARAM = "KEY_AUTH_PARAM";
    private static final String TAG = "MultimodalConversation";
    /**
     * 多模态参数类，包含对话模式和相关必要参数
     */
    private MultimodalParams authParams;
    /**
     * Set only by launch and read by nearly every step (recorder, camera and dialog construction,
     * runOnUiThread, toasts, isFinishing), so launch must run before any other public method.
     */
    Activity mContext;

    /**
     * Only used by onDestroy to drop pending callbacks; created in initializeActivity on the
     * thread that calls launch.
     */
    private Handler uiHandler;
    // 日志显示文本
    private String logText;
    // SDK相关成员变量
    // 多模态对话管理器
    private MultiModalDialog multiModalDialog;
    // 音频录制器
    private TYAudioRecorder audioRecorder;
    // 音频播放器
    private AudioPlayer audioPlayer;
    // 是否开始播放标记
    private boolean hasStartedPlayback = false;

    // UI状态管理变量
    // 当前对话状态
    private volatile ConvConstants.DialogState currentState = ConvConstants.DialogState.DIALOG_IDLE;
    // 是否为视觉问答模式
    private boolean isVqaMode = false;
    // 是否为视频模式
    private boolean isVideoMode = false;
    // 是否正在执行命令
    private boolean isExecutingCommand = false;

    // 时间统计变量
    private long initStartTime;  // 初始化开始时间
    /**
     * Taken after the dialog is created and just before it is started; both connect time and
     * readiness time are measured from this point.
     */
    private long initEndTime;    // 初始化结束时间
    /**
     * Stays 0 if the start fails, so handleConversationStarted then reports the full time since
     * initEndTime. Example: initEndTime 1000, success at 1300 gives 300; a started event at 1500
     * gives totalTime 500 and a logged 200.
     */
    private long connectCost = 0; // 连接耗时

    // 对话相关数据
    // 对话ID
    private String dialogId;
    // 任务ID
    private String taskId;

    /**
     * Receives every piece of output: status and AI transcript lines fill logText, user transcript
     * lines fill userText, and each responding detail fills response and functionJson with the
     * other two empty. Calls arrive on the UI thread for log lines and on a worker thread for
     * responses, so implementations must cope with both.
     */
    public interface ResponseCallback {
        void onResponse(String logText, String userText, String response, String functionJson);
    }

    /**
     * While null, appendLogOnMain drops every log line and handleResponseCommand skips the raw
     * response.
     */
    ResponseCallback responseCallback;

    /**
     * 对话回调接口实现
     * 处理各种对话事件，如连接状态变化、音频数据回调等
     */
    private final IDialogCallback dialogCallback = new IDialogCallback() {

        @Override
        public void onGotRenderView(SurfaceView surfaceView) {
            // 获取渲染视图
        }

        // Null events are ignored; otherwise the dialog and task ids are overwritten before
        // dispatch, so they always hold the ids of the most recent event.
        @Override
        public void onConvEventCallback(ConvEvent convEvent) {
            // 处理对话事件
            if (convEvent == null) {
                return;
            }
            dialogId = convEvent.getDialogId();
            taskId = convEvent.getTaskId();

            handleConversationEvent(convEvent);
        }

        // Written before updateStateUI so the volatile field is already current when the polling
        // loop in executeDefaultCommand or handleInterruptDown reads it from another thread.
        @Override
        public void onConvStateChangedCallback(ConvConstants.DialogState dialogState) {
            // 对话状态变化回调
            currentState = dialogState;

            // 更新UI状态
            updateStateUI(dialogState);
        }

        @Override
        public void onConvSoundLevelCallback(float soundLevel, Constant.TYVolumeSourceType type) {
            // 音量变化回调
        }

        // On failure connectCost is left as it was and only the error is logged.
        @Override
        public void onStartResult(boolean isSuccess, TYError error) {
            // 对话启动结果回调
            if (isSuccess) {
                connectCost = SystemClock.uptimeMillis() - initEndTime;
                appendLogMessage(0, "连接成功，耗时: " + connectCost + "ms");
            } else {
                appendLogMessage(0, "连接失败: " + error);
            }
        }

        // hasStartedPlayback is set once and never cleared, so only the first chunk of the session
        // starts the player here; later responses are restarted by handleOutputStarted. Player
        // exceptions are swallowed so one bad chunk does not break the callback.
        @Override
        public void onSynthesizedSpeech(byte[] audioData) {
            // 接收合成语音数据回调
            // 播放接收到的音频数据
            try {
                if (!hasStartedPlayback) {
                    audioPlayer.play(); // 开始播放音频
                    hasStartedPlayback = true;
                }
                audioPlayer.setAudioData(audioData); // 设置音频数据用于播放
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onPlaybackAudioData(byte[] bytes) {
            // 播放音频数据回调
        }

        @Override
        public void onSpeechTimeout(long timeout) {
            // 语音输入超时回调
        }

        @Override
        public void onReadyToSpeech() {
            // 准备语音输入回调
        }

        // The toast is posted to the UI thread through showToast, since this callback may arrive
        // on another thread.
        @Override
        public void onKeyWordSpotted(String keyword, Constant.KeyWordsType keyType) {
            // 关键词唤醒回调
            showToast("唤醒: " + keyword);
        }

        // A failed interrupt leaves playback running; handleInterruptDown has already stopped the
        // player locally before asking for the interrupt.
        @Override
        public void onInterruptResult(boolean isSuccess, TYError error) {
            // 打断结果回调
            if (isSuccess) {
                audioPlayer.stop(true, false);
            }
        }

        @Override
        public void onDebugInfoTrack(int level, Constant.TYDebugInfoType type, String message) {
            // 调试信息跟踪回调
        }

        // Reads getMessage directly, so the SDK is relied on to pass a non-null error.
        @Override
        public void onErrorReceived(TYError error) {
            // 错误接收回调
            appendLogMessage(0, "错误: " + error.getMessage());
        }
    };

    /**
     * 音频录制器回调实现
     * 处理录制状态变化和录制数据
     */
    private final IRecorderCallback audioRecorderCallback = new IRecorderCallback() {
        @Override
        public void onRecordStateChanged(TYAudioRecorder.RecordState state) {
            // 录制状态变化回调
        }

        // Each captured chunk is forwarded whole: outside RTC whenever the dialog exists, and in
        // RTC only when the dialog does not capture audio itself. In RTC with internal audio
        // nothing is sent. The return value is always 0.
        @Override
        public int onRecorderData(byte[] buffer, int len, boolean muted) {
            // 录制数据回调
            if (multiModalDialog != null && authParams.getChainMode() != Constant.ChainMode.RTC) {
                // 在非RTC模式下发送音频数据
                multiModalDialog.sendAudioData(buffer);
            } else if (authParams.getChainMode() == Constant.ChainMode.RTC && !MultiModalDialog.isRtcUseInternalAudio()) {
                // 在RTC模式下且未使用内部音频时发送音频数据
                multiModalDialog.sendAudioData(buffer);
            }
            return 0;
        }

        @Override
        public void onRecorderStart() {
            // 录制开始回调
        }

        @Override
        public void onRecorderStop() {
            // 录制结束回调
        }
    };

    // Lifecycle methods
    public void launch(Activity activity, MultimodalParams params) {
        // Entry point for the session; it is not driven by the lifecycle, so the owner must call
        // it, and then onStop and onDestroy, itself.
        this.mContext = activity;
        authParams = params;
        onCreate();
    }

    /**
     * The no-argument overload is not the DefaultLifecycleObserver callback; the handler and log
     * text are set up before the SDK so that failures during SDK setup can already be logged.
     */
    public void onCreate() {
        initializeActivity();
        initializeSDK();
    }

    /**
     * Like onStop, this no-argument overload is not an observer callback and must be called
     * directly. Each member is null-checked because initializeSDK can stop partway and leave later
     * fields null; removeCallbacksAndMessages(null) clears every pending message on the handler.
     */
    public void onDestroy() {
        if (multiModalDialog != null) {
            multiModalDialog.destroy();
        }
        if (audioPlayer != null) {
            audioPlayer.stop(true, false);
            audioPlayer.releaseAudioTrack(true);
        }
        if (audioRecorder != null) {
            audioRecorder.pause();
        }
        CameraManager.getInstance().destroy();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Only acts when the activity is finishing, then hands action code 0 to a worker thread; a
     * configuration change or backgrounding does nothing here.
     */
    public void onStop() {
        if (mContext.isFinishing()) {
            ThreadPoolUtil.runOnSubThread(new ConversationActionRunnable(this, 0));
        }
    }

    /**
     * Set this before launch: log lines produced during initialization are dropped while the
     * callback is null.
     */
    public void setResponseCallback(ResponseCallback callback) {
        this.responseCallback = callback;
        System.out.println(">]ai setResponseCallback=" + callback);
    }

    /**
     * The only real lifecycle override in the class; it only prints and does not start the
     * session.
     */
    @Override
    public void onCreate(LifecycleOwner owner) {
        System.out.println(">]Activity onActivityCreated");
    }

    /**
     * 初始化Activity组件
     */
    private void initializeActivity() {
        // The no-argument Handler binds to the calling thread's Looper, so launch must run on a
        // thread that has one, such as the main thread, or this throws.
        uiHandler = new Handler();
        logText = "等待对话开始...";
    }

    /**
     * 初始化SDK
     */
    private void initializeSDK() {
        // The recorder and player are created before the dialog because dialog callbacks use them.
        // An exception aborts the remaining steps, leaves later fields null and is shown as an error.
        try {
            initStartTime = SystemClock.uptimeMillis();

            // 1. 初始化音频录制器
            audioRecorder = new TYAudioRecorder("", mContext, audioRecorderCallback, MediaRecorder.AudioSource.VOICE_COMMUNICATION);

            // 2. 初始化音频播放器
            audioPlayer = new AudioPlayer(getAudioPlayerCallback(), 48000);

            // 3. 初始化相机管理
            CameraManager.getInstance().init(mContext, 1280, 720);

            // 4. 初始化多模态对话
            initializeMultiModalDialog();

            // 5. 记录初始化结束时间
            initEndTime = SystemClock.uptimeMillis();

            // 6. 启动对话
            startConversation();
        } catch (Exception e) {
            e.printStackTrace();
            appendLogMessage(0, "错误: " + e.getMessage());
        }
    }


    /**
     * 初始化多模态对话
     */
    private void initializeMultiModalDialog() {
        // The endpoint, chain mode, workspace id, app id and dialog mode all come from the launch
        // parameters.
        multiModalDialog = new MultiModalDialog(mContext, authParams.getUrl(), authParams.getChainMode(), authParams.getWorkspaceId(), authParams.getAppid(), authParams.getDialogMode());
        // A null or empty model id both skip setModel, leaving the dialog's own default.
        if (!TextUtils.isEmpty(authParams.getModelId())) { // 设置模型ID
            multiModalDialog.setModel(authParams.getModelId());
        }
        multiModalDialog.setDialogTimeout(10000); // 设置10s超时时间
        // Registers dialogCallback; events only start flowing after start is called in
        // startConversation.
        multiModalDialog.createConversation(buildRequestParams(authParams), dialogCallback);
    }


    /**
     * 获取音频播放器回调实现
     */
    private AudioPlayerCallback getAudioPlayerCallback() {
        // Links playback to the dialog: start and end of playback are reported as response start
        // and end, and in duplex mode each played buffer is sent back as reference audio.
        return new AudioPlayerCallback() {
            @Override
            public void playStart() {
                // 音频播放开始回调
                multiModalDialog.sendResponseStarted();
            }

            @Override
            public int onPlayerData(byte[] buffer, int len) {
                // 音频播放数据回调，全双工模式下发送参考音频
                if (multiModalDialog != null && multiModalDialog.isDuplexMode()) {
                    multiModalDialog.sendRefData(buffer);
                }
                return 0;
            }

            @Override
            public void playerStateChanged(int state) {
                // 音频播放状态变化回调
            }

            @Override
            public void showLog(String tag, String msg) {
                // 音频播放日志回调
            }

            @Override
            public void playSoundLevel(int db) {
                // 音频播放音量回调
            }

            @Override
            public void playOver(boolean compulsive, int reasonId) {
                // 音频播放结束回调
                if (multiModalDialog != null) {
                    multiModalDialog.sendResponseEnded();
                }
            }
        };
    }

    /**
     * 构建请求参数
     */
    public static MultiModalRequestParam buildRequestParams(MultimodalParams authParams) {
        // Only the dialog mode comes from the parameters; device id, user id, upstream type,
        // voice, sample rate and transcript setting are fixed. The sample rate of 48000 matches
        // the rate the AudioPlayer is built with in initializeSDK, so the two must change
        // together.
        return MultiModalRequestParam.builder()
                .clientInfo(MultiModalRequestParam.ClientInfo.builder()
                        .device(MultiModalRequestParam.ClientInfo.Device.builder()
                                .uuid("12345")
                                .build())
                        .userId("123")
                        .build())
                .upStream(MultiModalRequestParam.UpStream.builder()
                        .mode(authParams.getDialogMode().getValue())
                        .type("AudioAndVideo")
                        .build())
                .downStream(MultiModalRequestParam.DownStream.builder()
                        .voice("longxiaochun_v2")
                        .sampleRate(48000)
                        .intermediateText("transcript")
                        .build())
                .build();
    }

    /**
     * 开始对话
     */
    private void startConversation() {
        // Outside push-to-talk mode action code 2 is queued on a worker thread before the dialog
        // starts; in push-to-talk mode speech is driven instead by startSpeech and stopSpeech from
        // the press handlers. Exceptions are only printed, not passed to the callback.
        try {
            if (!multiModalDialog.isPush2TalkMode()) {
                //开启录音
                ThreadPoolUtil.runOnSubThread(new ConversationActionRunnable(this, 2));
            }

            multiModalDialog.start(authParams.getApiKey(), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理对话事件
     */
    private void handleConversationEvent(final ConvEvent event) {
        // Event types not listed are ignored; responding details are both logged as AI text and
        // searched for tool commands.
        switch (event.getEventType()) {
            case EVENT_CONVERSATION_STARTED:
                handleConversationStarted();
                break;
            case EVENT_HUMAN_SPEAKING_DETAIL:
                handleSpeakingDetail(event.getResponse(), true);
                break;
            case EVENT_RESPONDING_DETAIL:
                handleSpeakingDetail(event.getResponse(), false);
                // 处理可能的工具调用
                handleResponseCommand(event.getResponse());
                break;
            case EVENT_SENTENCE_END:
                handleSentenceEnd();
                break;
            case EVENT_DATA_OUTPUT_STARTED:
                handleOutputStarted();
                break;
            case EVENT_DATA_OUTPUT_COMPLETED:
                handleOutputCompleted();
                break;
        }
    }

    /**
     * 处理对话开始事件
     */
    private void handleConversationStarted() {
        // 计算并显示初始化时间
        long totalTime = SystemClock.uptimeMillis() - initEndTime;
        // The connect time is subtracted so the message shows only the wait between connecting and
        // readiness.
        appendLogMessage(0, "对话准备完成，耗时: " + (totalTime - connectCost) + "ms");

        // Only RTC sessions open the video channel; startVideoMode itself guards against sending
        // the connect request twice.
        if (authParams.getChainMode() == Constant.ChainMode.RTC) {
            //开启视频模式
            startVideoMode();
        }
    }

    /**
     * 处理语音文本详情事件
     */
    private void handleSpeakingDetail(String resp, boolean isHuman) {
        // Partial and final transcripts both produce a line, because the finished flag is not
        // checked; a null result (bad JSON or missing fields) logs nothing.
        Pair<String, Boolean> detail = parseTextDetail(resp);
        if (detail != null) {
            appendLogMessage(isHuman ? 1 : 0, getRole(isHuman) + ": " + detail.first);
        }
    }

    /**
     * 按下时：打断当前回复，或在按键对话模式下开始说话
     */
    private void handleInterruptDown() {
        // Does nothing in duplex mode. Otherwise, while the dialog is thinking or responding,
        // playback is stopped locally before the interrupt is requested; while idle or listening,
        // push-to-talk mode starts capture instead.
        if (!multiModalDialog.isDuplexMode()) {
            if (currentState != ConvConstants.DialogState.DIALOG_IDLE
                    && currentState != ConvConstants.DialogState.DIALOG_LISTENING) {
                audioPlayer.stop(true, false);
                multiModalDialog.interrupt();
            } else if (multiModalDialog.isPush2TalkMode()) {
                multiModalDialog.startSpeech();
            }
        }
    }

    /**
     * 抬起时：按键对话模式下结束说话
     */
    private void handleInterruptUp() {
        if (multiModalDialog.isPush2TalkMode()) {
            multiModalDialog.stopSpeech();
        }
    }

    /**
     * 处理按键动作: 0=按下, 1=抬起
     */
    private void handlePressAction(int action) {
        // Action values other than 0 and 1 are ignored.
        if (action == 0) {
            handleInterruptDown();
        } else if (action == 1) {
            handleInterruptUp();
        }
    }

    /**
     * 处理句子结束事件
     */
    private void handleSentenceEnd() {
        // 非全双工模式且非RTC模式下暂停录制
        if (!multiModalDialog.isDuplexMode() && authParams.getChainMode() != Constant.ChainMode.RTC) {
            // The recorder stays paused until updateStateUI resumes it on the next listening state
            // outside command execution.
            audioRecorder.pause();
        }
    }

    /**
     * 处理输出开始事件
     */
    private void handleOutputStarted() {
        // 暂停之前的播放并开始新播放
        audioPlayer.pause(true);
        // The player is paused with its buffer flag first, so that audio left from an earlier
        // reply does not run into the new one.
        audioPlayer.play();

        // RTC模式下发送响应开始
        if (authParams.getChainMode() == Constant.ChainMode.RTC) {
            multiModalDialog.sendResponseStarted();
        }
    }

    /**
     * 处理输出完成事件
     */
    private void handleOutputCompleted() {
        // 标记音频播放完成
        audioPlayer.isFinishSend(true);

        // RTC模式下发送响应结束
        if (authParams.getChainMode() == Constant.ChainMode.RTC) {
            multiModalDialog.sendResponseEnded();
            audioPlayer.isFinishSend(true);
        }
    }


    /**
     * 处理回复中的工具调用命令
     */
    private void handleResponseCommand(String resp) {
        // The function JSON and the raw response go to the callback even when no command is found.
        String functionJson = FunctionParser.extractFunctionJson(resp);
        String command = parseResponseCommand(resp);
        extractAIResponseText(resp);
        if (responseCallback != null) {
            // The lambda captures resp and functionJson, so the callback sees exactly this event's
            // values on the worker thread.
            ThreadPoolUtil.runOnSubThread(() -> responseCallback.onResponse("", "", resp, functionJson));
        }
        // Commands only run in WEBSOCKET chain mode. isExecutingCommand is set before the worker
        // is queued, so a listening state reached in between shows the processing text and keeps
        // the recorder paused.
        if (command != null && authParams.getChainMode() == Constant.ChainMode.WEBSOCKET) {
            // 执行命令
            isExecutingCommand = true;
            ThreadPoolUtil.runOnSubThread(new ConversationTextRunnable(1, this, command));
        }
    }

    /**
     * 捕获瞬间的工具调用指令
     *
     */
    private String parseResponseCommand(String jsonStr) {
        // extra_info is itself a JSON string that is parsed a second time, and commands is read as
        // a string. Only strings longer than 6 characters are returned, so "[]" (length 2) yields
        // null; any missing key or parse error also yields null.
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            JSONObject payload = jsonObject.getJSONObject("payload");
            if (payload.has("output")) {
                JSONObject output = payload.getJSONObject("output");
                if (output.has("extra_info") && !output.isNull("extra_info")) {
                    JSONObject extraInfo = new JSONObject(output.getString("extra_info"));
                    if (extraInfo.has("commands")) {
                        String command = extraInfo.getString("commands");
                        if (command.length() > 6) {
                            return command;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * 根据指令名称执行对应命令
     */
    private void executeCommand(String command) {
        // Only the first element of the array is read. visual_qa and quit_videochat have their own
        // paths, and every other name takes the default path, which may block, so this must not
        // run on the UI thread. A parse error or an empty array clears isExecutingCommand so the
        // status text can return to listening.
        try {
            JSONArray jsonArray = new JSONArray(command);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String functionName = jsonObject.getString("name");

            switch (functionName) {
                case "visual_qa":
                    executeVQACommand();
                    break;
                case "quit_videochat":
                    stopVideoMode();
                    break;
                default:
                    executeDefaultCommand();
                    break;
            }

        } catch (Exception e) {
            isExecutingCommand = false;
        }
    }

    /**
     * Package-level static access to the private executeCommand, for callers that hold the
     * conversation but are outside the instance.
     */
    static void processText(MultimodalConversation conversation, String command) {
        conversation.executeCommand(command);
    }

    /**
     * The photo step is posted to the UI thread as action code 1; isExecutingCommand stays true
     * here, and of the shown methods only requestVqaResponse clears it on this path.
     */
    private void executeVQACommand() {
        //指令拍照
        showToast("开始拍照");
        isVqaMode = true;
        mContext.runOnUiThread(new ConversationActionRunnable(this, 1));
    }

    /**
     * 执行默认指令，等待进入聆听或空闲状态后发送结果
     */
    private void executeDefaultCommand() {
        // Polls every 100 ms until the dialog is listening or idle, so the result is only sent
        // once the current reply is over; a reply that lasts 1.5 s costs about 15 checks. If the
        // thread is interrupted, it returns with isExecutingCommand still set and sends nothing.
        while (true) {
            if (currentState == ConvConstants.DialogState.DIALOG_LISTENING ||
                    currentState == ConvConstants.DialogState.DIALOG_IDLE) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // 发送请求
        multiModalDialog.requestToRespond("transcript", "执行成功", null);
        isExecutingCommand = false;
    }


    /**
     * Expects both recorder and player to exist; calling it after a failed initialization throws.
     */
    static void pauseAndStopPlayback(MultimodalConversation conversation) {
        conversation.audioRecorder.pause();
        conversation.audioPlayer.stop(true, false);
    }

    private static String getLocalImageBase64() {
        return "";
    }

    /**
     * If either put throws, the array is returned empty because the object is only added after
     * both succeed.
     */
    private static JSONArray getMockOSSImage() {
        JSONObject imgObj = new JSONObject();
        JSONArray images = new JSONArray();

        try {
            // 模拟OSS上传成功
            imgObj.put("type", "base64");
            imgObj.put("value", getLocalImageBase64());
            images.put(imgObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return images;
    }

    /**
     * Waits 200 ms before building the request, and turns an interrupt into a RuntimeException.
     * The single image is sent by URL from the launch parameters; if adding it fails, the request
     * is still sent without images. isExecutingCommand is cleared only after requestToRespond
     * returns.
     */
    static void requestVqaResponse(MultimodalConversation conversation) {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        MultiModalRequestParam param = MultiModalRequestParam.builder().build();
        JSONObject imgObj = new JSONObject();
        try {
            imgObj.put("type", "url");
            imgObj.put("value", conversation.authParams.getVqaImageLink());
            ArrayList<JSONObject> images = new ArrayList<>();
            images.add(imgObj);
            param.setImages(images);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        conversation.multiModalDialog.requestToRespond("prompt", "", param.getParametersAsJson());
        conversation.isExecutingCommand = false;
    }

    /**
     * 启动视频模式
     */
    private void startVideoMode() {
        // Prevents a second connect request when the started event repeats in the same video
        // session.
        if (isVideoMode) {
            return;
        }
        try {
            MultiModalRequestParam param = MultiModalRequestParam.builder().build();
            JSONObject videoConnect = new JSONObject();
            videoConnect.put("action", "connect");
            videoConnect.put("type", "voicechat_video_channel");
            ArrayList<JSONObject> videos = new ArrayList<>();
            videos.add(videoConnect);
            param.setBizParams(MultiModalRequestParam.BizParams.builder()
                    .videos(videos)
                    .build());
            multiModalDialog.requestToRespond("prompt", "", param.getParametersAsJson());
            // Set only after the request is sent, so a JSON failure leaves the flag false and the
            // next started event retries.
            isVideoMode = true;
        } catch (JSONException e) {
        }
    }


    /**
     * As a daemon thread it does not keep the process alive; it runs action code 3.
     */
    private void startVideoFrameStreaming() {
        Thread streamingThread = new Thread(new ConversationActionRunnable(this, 3));
        streamingThread.setDaemon(true); // 设置为守护线程
        streamingThread.setName("LiveAI-VideoStreaming"); // 设置线程名
        streamingThread.start();
    }

    /**
     * Sends an image update about every 500 ms, roughly two per second, until the thread is
     * interrupted; an interrupt during sleep ends the loop and restores the interrupt flag. A
     * JSONException ends the thread with a RuntimeException.
     */
    static void streamVideoFrames(MultimodalConversation conversation) {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(500);
                JSONObject updateParam = new JSONObject();
                updateParam.put("images", getMockOSSImage());
                conversation.multiModalDialog.updateInfo(updateParam);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 停止视频模式
     */
    private void stopVideoMode() {
        // Only the two flags are reset, so a later started event in RTC mode sends the connect
        // request again.
        isVideoMode = false;
        isExecutingCommand = false;
    }

    static void resumeRecorder(MultimodalConversation conversation) {
        conversation.audioRecorder.resume();
    }

    /**
     * Returns the trimmed payload.output.text, for example "  hi " becomes "hi"; blank text,
     * missing keys or bad JSON give null.
     */
    private String extractAIResponseText(String resp) {
        try {
            JSONObject jsonObject = new JSONObject(resp);
            JSONObject payload = jsonObject.getJSONObject("payload");
            if (payload.has("output")) {
                JSONObject output = payload.getJSONObject("output");
                if (output.has("text")) {
                    String text = output.getString("text");
                    if (text != null && !text.trim().isEmpty()) {
                        return text.trim();
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * 解析文本详情回调
     *
     * @param jsonStr 包含对话信息的JSON字符串
     * @return Pair包含（文本内容，是否完成）
     */
    private Pair<String, Boolean> parseTextDetail(String jsonStr) {
        // Both text and finished must be present or the whole result is null; getBoolean also
        // accepts the strings "true" and "false".
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject payload = jsonObject.getJSONObject("payload");
            if (payload.has("output")) {
                JSONObject output = payload.getJSONObject("output");
                String text = output.getString("text");
                boolean isFinished = output.getBoolean("finished");
                return new Pair<>(text, isFinished);
            }
        } catch (Exception e) {
        }
        return null;
    }

    private String getRole(boolean isHuman) {
        return isHuman ? "我" : "AI";
    }

    /**
     * 统一的日志处理方法
     *
     * @param type 日志类型: 0=默认日志及AI文本, 1=用户语音文本
     * @param msg  日志内容
     */
    private void appendLogMessage(final int type, final String msg) {
        // Safe to call from any thread; Activity.runOnUiThread runs the action at once when
        // already on the UI thread and posts it otherwise.
        mContext.runOnUiThread(() -> appendLogOnMain(type, msg));
    }


    private void appendLogOnMain(int type, String msg) {
        if (responseCallback == null) {
            return;
        }
        String logText = "";
        String userText = "";
        // Type 0 fills logText and type 1 fills userText; any other type still calls back, with
        // all four strings empty.
        switch (type) {
            case 0:
                logText = msg;
                break;
            case 1:
                userText = msg;
                break;
        }
        responseCallback.onResponse(logText, userText, "", "");
    }

    /**
     * 更新状态UI
     *
     * @param state 对话状态
     */
    private void updateStateUI(final ConvConstants.DialogState state) {
        // Maps each state to a status line and logs it. The listening state is also where the
        // recorder is resumed after handleSentenceEnd paused it; exceptions are only printed.
        try {
            String stateMsg;
            switch (state) {
                case DIALOG_IDLE:
                    stateMsg = "空闲";
                    break;
                case DIALOG_LISTENING:
                    // While a command runs the recorder is not resumed, so the microphone stays
                    // paused until a later listening state after the flag is cleared.
                    if (isExecutingCommand) {
                        stateMsg = "处理中...";
                        break;
                    }
                    stateMsg = "\uD83C\uDFA4 你说，我正在听";
                    // In RTC mode the recorder is never paused by handleSentenceEnd, so it is not
                    // resumed here either.
                    if (!(authParams.getChainMode() == Constant.ChainMode.RTC)) {
                        audioRecorder.resume();
                    }
                    break;
                case DIALOG_THINKING:
                    stateMsg = "\uD83E\uDD14 我正在想";
                    break;
                case DIALOG_RESPONDING:
                    // The text depends on whether the dialog can be interrupted by voice, which is
                    // the case only in duplex mode.
                    stateMsg = multiModalDialog.isDuplexMode() ? "\uD83D\uDD0A 我正在说，可随时打断" : "\uD83D\uDD0A 我正在说，暂不支持语音打断";
                    break;
                default:
                    stateMsg = "未知状态";
                    break;

            }
            appendLogMessage(0, stateMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示Toast消息
     *
     * @param msg 消息内容
     */
    private void showToast(final String msg) {
        // The toast work is posted to the UI thread as a text action with code 0, because the
        // message may come from an SDK thread.
        mContext.runOnUiThread(new ConversationTextRunnable(0, this, msg));
    }

    /**
     * Package-level static access to showToastOnMain; it must be called on the UI thread, since a
     * Toast needs a Looper.
     */
    static void displayText(MultimodalConversation conversation, String msg) {
        conversation.showToastOnMain(msg);
    }

    private void showToastOnMain(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    private void scrollToBottom() {
    }

}
