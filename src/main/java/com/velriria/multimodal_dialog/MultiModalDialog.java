/*
 * Runs one voice or video dialog session over a WebSocket or an RTC chain. It connects app calls,
 * a native conversation engine and an RTC manager. createConversation stores the callback and
 * parameters and builds the native conversation; in RTC mode it also sets up the RTC manager.
 * start queues a connect task (WebSocket) or an auth-and-join task (RTC) on a single-thread
 * executor, and in RTC mode a successful channel join then connects the native conversation.
 * Engine events come back through nativeConvCallback, which updates shared flags such as
 * voiceChatStarted and isTTSPlayBack, arms or cancels the speech timeout, and forwards events to
 * the app callback. Audio enters through sendAudioData and the RTC capture callback; stop and
 * destroy tear the session down.
 */
package com.velriria.multimodal_dialog;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.alibaba.ty.conv.ConvConstants;
import com.alibaba.ty.conv.ConvEvent;
import com.alibaba.ty.conv.ConvUtils;
import com.alibaba.ty.conv.INativeConvCallback;
import com.alibaba.ty.conv.NativeConversation;
import com.velriria.multimodal_dialog.alirtc.TYRtcEngine;
import com.velriria.multimodal_dialog.alirtc.TYRtcManager;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCEventCallback;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCExternalCallback;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCTrackCallback;
import com.velriria.multimodal_dialog.data.IDialogCallback;
import com.velriria.multimodal_dialog.data.TYError;
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam;
import com.velriria.multimodal_dialog.data.request.TYRtcConfig;
import com.velriria.multimodal_dialog.oss.OssImageUploader;
import com.velriria.multimodal_dialog.oss.OssParam;
import com.velriria.multimodal_dialog.oss.OssUploadCallBack;
import com.velriria.multimodal_dialog.util.ApiCaller;
import com.velriria.multimodal_dialog.util.ConvLog;
import com.velriria.multimodal_dialog.util.FileUtil;
import com.velriria.multimodal_dialog.util.SafeCounter;
import com.velriria.multimodal_dialog.util.ThreadPoolUtil;
import com.velriria.multimodal_dialog.util.VersionUtil;
import com.velriria.multimodal_dialog.video.IVideoChatCallback;
import com.velriria.multimodal_dialog.video.IVideoChatPushFrameCallback;
import com.velriria.multimodal_dialog.video.IVideoChatSwitchCallback;
import com.velriria.multimodal_dialog.video.TYVideoConfig;
import com.velriria.multimodal_dialog.video.TYVideoFrame;
import com.velriria.multimodal_dialog.video.VideoChatManager;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * createConversation must run before start, because it sets chatCallback and dialogParam, which
 * the event handlers and parameter builders dereference without null checks.
 */
public class MultiModalDialog implements IDialog {
    private static final String TAG = MultiModalDialog.class.getSimpleName();
    /**
     * Volatile because RTC and native callbacks read it on their own threads while destroy sets it
     * to null; several of those callbacks check for null before using it.
     */
    private volatile TYRtcManager rtcManager;
    private NativeConversation convInstance;
    /**
     * Held weakly so the session does not keep the context alive; initNativeSdk returns without
     * creating the conversation if the context has been collected.
     */
    private WeakReference<Context> contextRef;
    private ConvConstants.DialogState dialogState = ConvConstants.DialogState.DIALOG_IDLE;
    private CountDownTimer speechTimeoutTimer;
    /**
     * Static, so one count is shared by every instance. It grows on each RTC-mode sendAudioData
     * call once rtcManager exists, including calls made before the chat starts, and it only drives
     * the every-50th log line.
     */
    private static long sendAudioCount = 0;
    /**
     * Lets only the first data-channel Started message reach the native conversation; runStopTask
     * and destroy reset it for the next connection.
     */
    private boolean receivedAllReadyMessage = false;
    private TYVideoConfig videoConfig;
    private String url;
    private String appId;
    private String dialogId;
    private String workspaceId;
    private String workspace;
    private String debugPath;
    private Constant.ChainMode chainMode;
    private Constant.DialogMode dialogMode;
    private IDialogCallback chatCallback;
    private MultiModalRequestParam dialogParam;
    /**
     * Set true only by the first EVENT_CONVERSATION_STARTED and cleared by stop. While it is
     * false, speech actions, interrupt, RTC captured and playback audio handling, and SEI
     * forwarding do nothing, and sendAudioData drops (RTC) or caches (WebSocket) audio.
     */
    private boolean voiceChatStarted = false;
    /**
     * FIFO of copied audio buffers. In WebSocket mode it holds audio sent before the chat started;
     * in RTC mode it holds frames the engine refused. It is used under the sendAudioData lock and
     * is cleared by the connect and stop tasks.
     */
    private LinkedList<byte[]> audioCache = new LinkedList<>();

    /**
     * One worker thread, so connect, auth, interrupt and stop tasks run one at a time in
     * submission order; after destroy shuts it down, further submissions are rejected.
     */
    private final ExecutorService conversationExecutor =
            Executors.newSingleThreadExecutor();
    /**
     * True from EVENT_DATA_OUTPUT_STARTED until completion is handled; while it is set and RTC
     * audio is external, RTC playback frames go to the app as synthesized speech.
     */
    private boolean isTTSPlayBack = false;
    /**
     * Running total of leading-silence bytes in RTC playback frames. Counting stops once it
     * reaches TTS_SAMPLE_RATE / 1000 * 200, which is 9600 at 48000 Hz, and the total resets on a
     * non-silent frame or after output completes in RTC mode.
     */
    private int ttsPlayBackedOverSilenceCount = 0;
    private static boolean rtcUseInternalAudio = true;
    private static boolean rtcUseInternalVideo = true;
    private TYRtcConfig rtcConfig;
    private boolean rtcStatsReport = true;
    /**
     * When null, RTCSwitchChatTypeResult results are ignored.
     */
    IVideoChatSwitchCallback videoChatSwitchCallback = null;
    /**
     * Counts timer arms minus successful cancels; the task posted by enableTimeoutTimer builds a
     * timer only while the count is above zero.
     */
    private SafeCounter speechTimeoutCounter = new SafeCounter();
    private String model;

    /**
     * Rate assumed for RTC playback frames in the silence math: 48 samples per millisecond, or 96
     * bytes of 16-bit mono.
     */
    private int TTS_SAMPLE_RATE = 48000;

    /**
     * Only stores settings; no engine is created until createConversation. The RTC config takes
     * the static internal-audio flag at this moment, and createConversation reads the flag again
     * in RTC mode.
     */
    public MultiModalDialog(Context context, String url,
                            Constant.ChainMode chainMode, String workspaceId, String appId,
                            Constant.DialogMode dialogMode) {
        // Default model name. It is sent as nls_params Start_model and, with -rtc appended, as the
        // auth request model; setModel can replace it, and null or empty leaves nls_params out.
        model = "multimodal-dialog";
        // Empty, so dialog_id is left out of the connect and auth parameters until start supplies
        // a non-empty one.
        dialogId = "";
        contextRef = new WeakReference<>(context);
        this.url = url;
        this.chainMode = chainMode;
        this.workspaceId = workspaceId;
        this.appId = appId;
        this.dialogMode = dialogMode;
        rtcConfig = new TYRtcConfig();
        rtcConfig.setUseRtcInternalAudio(rtcUseInternalAudio);
        rtcConfig.setEnableVolumeDetection(false);
    }

    /**
     * Read when a countdown is built, so a new value from setDialogTimeout applies to the next
     * arm, not to a countdown already running.
     */
    private long speechTimeout = 60 * 1000; // 默认dialog 60s超时

    /**
     * The KWS settings are read when the connect parameters are built, so enableKWS must be called
     * before start; enableKWS also lets WebSocket audio flow before the chat has started.
     */
    private boolean enableKWS = false;
    private boolean independentKwsMode = false;
    private JSONArray kwsWords;

    /**
     * Two-step monologue switch. A voice-translate intent sets both flags. The next LISTENING
     * state enables monologue mode and clears is_monologue. The LISTENING after that disables the
     * mode and clears set_monologue, unless another translate intent has set both flags again
     * first.
     */
    private boolean set_monologue = false;
    private boolean is_monologue = false;

    /**
     * Last avatar status and sequence id seen in RTC SEI data; resetSEIStatus restores these
     * starting values, and -1 lets the first sequence through.
     */
    private long lastAvatarStatus = 2L;
    private long lastAvatarSequentialId = -1;

    /**
     * Receives every callback from the native conversation, on whatever thread it uses, and routes
     * them to chatCallback, so chatCallback must be set before createConversation passes this
     * object to the engine.
     */
    private final INativeConvCallback nativeConvCallback = new INativeConvCallback() {
        // Entering LISTENING arms the speech timeout and applies any pending monologue switch
        // before the new state is stored and reported. Other states are only stored and reported,
        // as mapped by DialogState.fromInt.
        @Override
        public void onConvStateChangedCallback(int state) {
            ConvLog.d(TAG, "onConvStateChangedCallback:" + "state:" + state);
            if (state == ConvConstants.DialogState.DIALOG_LISTENING.getCode()) {
                enableTimeoutTimer();
                if (MultiModalDialog.this.set_monologue) {
                    if (MultiModalDialog.this.is_monologue) {
                        convInstance.setAction(ConvConstants.ConvAppAction.ENABLE_MONOLOGUE_MODE);
                        MultiModalDialog.this.is_monologue = false;
                    } else {
                        convInstance.setAction(ConvConstants.ConvAppAction.DISABLE_MONOLOGUE_MODE);
                        MultiModalDialog.this.set_monologue = false;
                    }
                }
            }
            dialogState = ConvConstants.DialogState.fromInt(state);
            chatCallback.onConvStateChangedCallback(dialogState);
        }

        @Override
        public void onConvSoundLevelCallback(int soundLevel, float volume) {
        }

        // Handles each event by type, then forwards the original event to chatCallback after the
        // switch. The exceptions are EVENT_DATA_OUTPUT_COMPLETED, which its own branch forwards,
        // and a repeated EVENT_CONVERSATION_STARTED, which returns early and is not forwarded at
        // all.
        @Override
        public void onConvEventCallback(ConvEvent event) {
            ConvLog.i(TAG, "onConvEventCallback:" + "type:" + event.getEventType() + ";" + "response:"
                    + event.getResponse() + ";" + "dialogId:" + event.getDialogId() + ";" + "statusCode:" + event.getStatusCode());
            switch (event.getEventType()) {
                // Reports a successful start; in RTC mode a successful channel join also reports
                // one, in RTCJoinChannelResult.
                case EVENT_CONVERSATION_CONNECTED:
                    chatCallback.onStartResult(true, new TYError(Constant.TYErrorKey.ERROR_CODE_SUCCESS, null));
                    break;
                case EVENT_CONVERSATION_STARTED:
                    // A second STARTED event while the chat is already running is swallowed here,
                    // so onReadyToSpeech and the SEI reset happen once per start.
                    if (voiceChatStarted) {
                        return;
                    }
                    voiceChatStarted = true;
                    resetSEIStatus();
                    chatCallback.onReadyToSpeech();
                    // In RTC mode the state callback is invoked directly with LISTENING, which
                    // arms the speech timeout and reports that state to the app.
                    if (chainMode == Constant.ChainMode.RTC) {
                        onConvStateChangedCallback(ConvConstants.DialogState.DIALOG_LISTENING.getCode());
                    }
                    break;
                case EVENT_INTERRUPT_ACCEPTED:
                    // An accepted app interrupt also tells the engine that playback stopped, on a
                    // new thread, before reporting success; an accepted voice interrupt only
                    // reports.
                    sendResponseEnded();
                    chatCallback.onInterruptResult(true, null);
                    break;
                case EVENT_VOICE_INTERRUPT_ACCEPTED:
                    chatCallback.onInterruptResult(true, null);
                    break;
                case EVENT_INTERRUPT_DENIED:
                case EVENT_VOICE_INTERRUPT_DENIED:
                    chatCallback.onInterruptResult(false, new TYError(event.getStatusCode(),
                            event.getErrorMessage()));
                    break;
                // Playback starting cancels the speech timeout, so time spent on the reply does
                // not run it down.
                case EVENT_DATA_OUTPUT_STARTED:
                    isTTSPlayBack = true;
                    cancelTimeoutTimer();
                    break;
                case EVENT_DATA_OUTPUT_COMPLETED:
                    ConvLog.d(TAG, "onConvEventCallback:EVENT_DATA_OUTPUT_COMPLETED");
                    // The response's payload string goes out as performance debug info; a response
                    // that is not JSON, or that lacks payload, is only logged.
                    try {
                        JSONObject data = new JSONObject(event.getResponse());
                        chatCallback.onDebugInfoTrack(3,
                                Constant.TYDebugInfoType.PERFORMANCE_MONITOR, data.getString("payload"));
                    } catch (Exception e) {
                        ConvLog.e(TAG, Log.getStackTraceString(e));
                    }

                    // WebSocket mode at once forwards a new completion event with empty fields.
                    // RTC mode waits 100 ms on a one-off scheduler, then resets the silence count
                    // and playback flag and forwards the original event.
                    if (chainMode == Constant.ChainMode.WEBSOCKET) {
                        ConvEvent tempEvent = new ConvEvent(false,
                                ConvConstants.ConvEventType.EVENT_DATA_OUTPUT_COMPLETED.getCode(), 0, "", "", "", "");
                        chatCallback.onConvEventCallback(tempEvent);
                        isTTSPlayBack = false;
                    } else {
                        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                ConvLog.d(TAG, "==========>>>> isTTSPlayBack = false");
                                ttsPlayBackedOverSilenceCount = 0;
                                isTTSPlayBack = false;
                                chatCallback.onConvEventCallback(event);
                            }
                        }, 100, TimeUnit.MILLISECONDS);
                        // 已提交的延时任务在shutdown后仍会执行，之后线程退出
                        scheduler.shutdown();
                    }
                    break;
                case EVENT_CONVERSATION_FAILED:
                    // Terminating failures and ERROR_CODE_GREEN_NET_FAILED are always reported. Other
                    // non-terminating failures are reported only in WebSocket mode, and then the
                    // raw response is used as the message.
                    if (event.getTerminate()) {
                        chatCallback.onErrorReceived(new TYError(event.getStatusCode(),
                                event.getErrorMessage()));
                    } else if (event.getStatusCode() == Constant.TYErrorKey.VoiceChat.ERROR_CODE_GREEN_NET_FAILED) {
                        chatCallback.onErrorReceived(new TYError(event.getStatusCode(),
                                event.getErrorMessage()));
                    } else {
                        if (chainMode == Constant.ChainMode.WEBSOCKET) {
                            chatCallback.onErrorReceived(new TYError(event.getStatusCode(),
                                    event.getResponse()));
                        }
                    }
                    break;
                // Both sentence boundaries cancel the speech timeout; it is armed again only when
                // the state next becomes LISTENING.
                case EVENT_SENTENCE_BEGIN:
                    cancelTimeoutTimer();
                    break;
                case EVENT_SENTENCE_END:
                    cancelTimeoutTimer();
                    break;
                case EVENT_RESPONDING_DETAIL:
                    // determine whether the current session is voice translate
                    if (parseResponseResult(event.getResponse())) {
                        ConvLog.d(TAG, "==== Handle TranslationResult");
                        set_monologue = true;
                        is_monologue = true;
                    }
                    break;
                // Reads payload.output.keyword_str and keyword_tag. A tag of main_keyword maps to
                // MAIN, and anything else, including a missing tag, maps to OTHER. Malformed JSON
                // gives no keyword report, but the raw event is still forwarded after the switch.
                case EVENT_KEYWORD_SPOTTED:
                    if (event.getResponse() != null) {
                        try {
                            JSONObject responseData = new JSONObject(event.getResponse());
                            if (responseData.has("payload")) {
                                JSONObject payloadData = responseData.getJSONObject("payload");
                                if (payloadData.has("output")) {
                                    JSONObject outputData = payloadData.getJSONObject("output");
                                    String keyword = outputData.optString("keyword_str");
                                    String keywordTag = outputData.optString("keyword_tag");
                                    Constant.KeyWordsType keyWordsType =
                                            "main_keyword".equals(keywordTag) ? Constant.KeyWordsType.MAIN : Constant.KeyWordsType.OTHER;
                                    chatCallback.onKeyWordSpotted(keyword, keyWordsType);
                                }
                            }
                        } catch (JSONException e) {
                        }
                        ConvLog.d(TAG, "EVENT_KEYWORD_SPOTTED ");
                    }
                    break;
                // A header event of task-started makes a synthetic STARTED event for chatCallback
                // and skips the data-channel relay. That synthetic event does not pass back
                // through this handler, so it does not set voiceChatStarted.
                case EVENT_OTHER_MESSAGE:
                    if (event.getResponse() != null) {
                        try {
                            JSONObject responseData = new JSONObject(event.getResponse());
                            String status = "";
                            if (responseData.has("header")) {
                                JSONObject header = responseData.getJSONObject("header");
                                // payload is fetched before the header check, so a message with a
                                // header but no payload throws; the exception is swallowed and the
                                // message is still relayed below.
                                JSONObject payload = responseData.getJSONObject("payload");
                                if (header.has("event")) {
                                    if ("task-started".equals(header.getString("event"))) {
                                        // 隐式启动sdk
                                        ConvEvent startEvent = new ConvEvent(false, ConvConstants.ConvEventType.EVENT_CONVERSATION_STARTED.getCode(),
                                                0, "", "", "", "");
                                        chatCallback.onConvEventCallback(startEvent);
                                        break;
                                    }
                                } else {
                                    // Without a header event, a payload close code other than 1000
                                    // (the WebSocket normal-closure code) becomes a synthetic
                                    // failure event for chatCallback, carrying the code and the
                                    // payload status, and skips the relay; 1000 is only logged.
                                    if (payload.has("closecode")) {
                                        int closeCode = payload.getInt("closecode");
                                        if (payload.has("status")) {
                                            status = payload.getString("status");
                                        }
                                        if (closeCode != 1000) {
                                            ConvEvent failEvent = new ConvEvent(false,
                                                    ConvConstants.ConvEventType.EVENT_CONVERSATION_FAILED.getCode(), closeCode, "", status, "", "");
                                            chatCallback.onConvEventCallback(failEvent);
                                            break;
                                        } else {
                                            ConvLog.w(TAG, "EVENT_OTHER_MESSAGE: " + event.getResponse());
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                    // Any message not stopped by a break above, including text that fails to
                    // parse, is relayed over the RTC data channel when an RTC manager exists.
                    if (rtcManager != null) {
                        ConvLog.d(TAG, "EVENT_OTHER_MESSAGE: " + event.getResponse());
                        rtcManager.sendDataChannelMessage(event.getResponse());
                    }
                    break;
                default:
                    break;
            }

            // EVENT_DATA_OUTPUT_COMPLETED 已在上面单独回调
            if (event.getEventType() != ConvConstants.ConvEventType.EVENT_DATA_OUTPUT_COMPLETED) {
                chatCallback.onConvEventCallback(event);
            }
        }

        @Override
        public void onConvEventTrackCallback(int level, String logMessage) {
            // VERBOSE and any level not listed, such as DEBUG or WARN, are logged at debug; INFO
            // and ERROR keep their level.
            switch (level) {
                case Log.VERBOSE:
                    ConvLog.d(TAG + "_SDK", logMessage);
                    break;
                case Log.INFO:
                    ConvLog.i(TAG + "_SDK", logMessage);
                    break;
                case Log.ERROR:
                    ConvLog.e(TAG + "_SDK", logMessage);
                    break;
                default:
                    ConvLog.d(TAG + "_SDK", logMessage);
                    break;
            }
        }

        @Override
        public int onConvDataReceivedCallback(byte[] data) {
            // Synthesized audio from the engine goes straight to the app; the return value is
            // always 0.
            chatCallback.onSynthesizedSpeech(data);
            return 0;
        }

        // Receives audio the engine is sending, which is reported to chatCallback as the MIC
        // source with the level divided by 100. With RTC internal audio nothing else happens;
        // otherwise the same bytes are pushed into the RTC engine as external audio.
        @Override
        public int onConvDataSendCallback(byte[] data, int outputDuration, int soundLevel, int speechDuration) {
            // 同步过来给UI看的信息
            chatCallback.onConvSoundLevelCallback(soundLevel / 100.f, Constant.TYVolumeSourceType.MIC);
            if (rtcConfig.isUseRtcInternalAudio()) {
                return 0;
            }

            // 直接push音频到内部rtc engine
            // This path takes the channel count from the external stream config. sendAudioData
            // always pushes with 1 channel.
            int channels = rtcConfig.getExternalAudioStreamConfig().channels;
            if (rtcManager != null) {
                rtcManager.pushExternalAudioFrame(data,
                        rtcConfig.getExternalAudioStreamConfig().sampleRate,
                        channels);
            }
            return 0;
        }

        @Override
        public void onConvRequestCallback(ConvEvent request) {
            ConvLog.d(TAG, "onConvRequestCallback:" + request.getResponse());
            if (rtcManager != null) {
                rtcManager.sendDataChannelMessage(request.getResponse());
            }
        }

        @Override
        public void onConvConnectionChangedCallback(int state) {
            // Connection changes are only logged here; the start result comes from
            // EVENT_CONVERSATION_CONNECTED.
            ConvConstants.ConnectionState connectionState = ConvConstants.ConnectionState.fromInt(state);
            ConvLog.d(TAG, "onConvConnectionChangedCallback" + ":state:" + connectionState);
        }

        @Override
        public void onConvNetworkEventCallback(ConvEvent event, int level, int level1) {
            // The event's response text is reported as WebSocket network debug info.
            String payload = event.getResponse();
            chatCallback.onDebugInfoTrack(3, Constant.TYDebugInfoType.WS_NETWORK_MONITOR,
                    payload);
        }
    };

    /**
     * Byte count for 16-bit mono PCM: sampleRate / 1000 samples per ms, times 2 bytes. At 48000
     * Hz, 20 ms gives 48 * 2 * 20 = 1920. Integer division truncates rates that are not multiples
     * of 1000.
     */
    private static int msToBytes(int durationMs, int sampleRate) {
        return (sampleRate / 1000) * 2 * durationMs;
    }

    /**
     * Inverse of msToBytes, truncating at each division: 1000 bytes at 48000 Hz gives 1000 / 48 =
     * 20, then / 2 = 10 ms. A rate below 1000 makes the divisor zero and throws
     * ArithmeticException.
     */
    private static int bytesToMs(int byteCount, int sampleRate) {
        return byteCount / (sampleRate / 1000) / 2;
    }

    // 计算音频数据的有效声音等级
    private int calculateRMSLevel(byte[] audioData) {
        double rms = 1.0;
        int shortsRead = audioData.length / 2;
        short[] buffer = new short[shortsRead];
        for (int i = 0; i < shortsRead; i++) {
            // Little-endian: the low byte is masked to unsigned and the high byte keeps its sign,
            // giving a signed sample; an odd trailing byte is ignored.
            buffer[i] = (short) ((audioData[2 * i] & 0xff) | (audioData[2 * i + 1] << 8));
        }
        for (int i = 0; i < buffer.length; i++) {
            rms += Math.abs(buffer[i]);
        }

        // For an empty array shortsRead is 0, so the mean is Infinity and the level comes out as
        // 100.
        double db = Math.log10(rms / shortsRead) * 20 * 160.0 / 90.0 - 160;

        if (db > 0)
            db = 0;
        if (db < -160)
            db = -160;
        return (int) ((db + 160) * 100 / 160);
    }

    // 计算音频数据开头的静音长度,单位byte
    private int calculateSilenceBytes(byte[] audioData, int sampleRate, int minNonSilenceLevel, int chunkDurationMs) {
        // 每chunkDurationMs毫秒检测一次声音
        int chunkSizeBytes = msToBytes(chunkDurationMs, sampleRate);

        // 计算每个分段的有效声音等级
        int silenceBytes = 0;
        int dataLength = audioData.length;

        if (dataLength < chunkSizeBytes) {
            return 0;
        }
        // One extra chunk covers a partial tail. When the length is an exact multiple, that chunk
        // is empty, its level computes as 100, and the loop ends with the same total. Example:
        // 1920 bytes with 960-byte chunks gives three chunks of 960, 960 and 0 bytes.
        int nChunks = dataLength / chunkSizeBytes + 1;

        for (int i = 0; i < nChunks; i++) {
            // 提取当前chunk的音频数据
            int chunkStart = i * chunkSizeBytes;
            int chunkEnd = Math.min(chunkStart + chunkSizeBytes, dataLength);
            byte[] chunk = new byte[chunkEnd - chunkStart];
            System.arraycopy(audioData, chunkStart, chunk, 0, chunk.length);

            // 计算RMS等级
            int rmsLevel = calculateRMSLevel(chunk);

            if (rmsLevel < minNonSilenceLevel) {
                silenceBytes += chunk.length;
            } else {
                return silenceBytes;
            }
        }
        return silenceBytes;
    }

    /**
     * Static: it updates the flag for every instance and for the engine class at once. An existing
     * instance's rtcConfig picks up the change only in createConversation, and
     * onConvDataSendCallback reads rtcConfig, not this flag.
     */
    public static void setRtcUseInternalAudio(boolean useInternalAudio) {
        rtcUseInternalAudio = useInternalAudio;
        TYRtcEngine.setUseInternalAudio(rtcUseInternalAudio);
    }

    /**
     * Read by initVideoChat when RTC auth succeeds, so it affects sessions whose auth completes
     * afterwards.
     */
    public static void setRtcUseInternalVideo(boolean useInternalVideo) {
        rtcUseInternalVideo = useInternalVideo;
    }


    @Override
    public void setDialogTimeout(long timeout) {
        speechTimeout = timeout;
    }


    public TYRtcConfig getRtcConfig() {
        return this.rtcConfig;
    }

    /**
     * Replaces the config object. Call it before createConversation, which in RTC mode overwrites
     * its internal-audio setting from the static flag and hands it to the RTC manager.
     */
    public void setRtcConfig(TYRtcConfig rtcConfig) {
        this.rtcConfig = rtcConfig;
    }


    /**
     * 获取当前会话状态机状态
     */
    public ConvConstants.DialogState getDialogState() {
        return this.dialogState;
    }

    /**
     * The channel is left before the engine is released. The field is nulled so late callbacks
     * that check it stop there. Tasks already queued still run before the executor's thread ends.
     */
    @Override
    public void destroy() {
        ConvLog.i(TAG, "call exit:rtcManager:" + rtcManager + ";convInstance:" + convInstance);
        receivedAllReadyMessage = false;
        if (rtcManager != null) {
            rtcManager.leaveRTCChannel();
            boolean destroyEngine = true;
            rtcManager.releaseRtc(destroyEngine);
            rtcManager = null;
        }
        ConvLog.d(TAG, "call exit convInstance:" + convInstance);
        if (convInstance != null) {
            convInstance.destroyConversation();
        }
        ConvLog.d(TAG, "call exit VideoChatManager");
        VideoChatManager.getInstance().release();
        // After shutdown, submissions from start, stop or interrupt throw
        // RejectedExecutionException, so the instance cannot be started again.
        conversationExecutor.shutdown();
        ConvLog.i("Multimodal dialog destroy done");
    }

    private void updateMessage(String msg) {
        // Requires the native conversation created by createConversation.
        convInstance.updateMessage(msg);
    }

    /**
     * Sends a continue-task message whose payload input directive is HeartBeat through
     * updateMessage; a JSON error is only logged.
     */
    public void sendHearBeat() {
        try {
            // 心跳包，保持ws长链接
            JSONObject message = new JSONObject();
            message.put("type", "update_custom_message");
            JSONObject header = new JSONObject();
            header.put("action", "continue-task");

            JSONObject payload = new JSONObject();
            JSONObject input = new JSONObject();
            input.put("directive", "HeartBeat");
            payload.put("input", input);

            message.put("header", header);
            message.put("payload", payload);

            ConvLog.i(TAG, "updateMessage:: " + message);
            updateMessage(message.toString());
        } catch (JSONException e) {
            ConvLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void requestToRespond(String requestType, String requestText, JSONObject requestParameter) {
        try {
            JSONObject input = new JSONObject();
            input.put("type", requestType);
            input.put("text", requestText);
            input.put("parameters", requestParameter);
            ConvLog.d(TAG, "requestToResponse:" + input);
            convInstance.sendResponseData(input.toString());
        } catch (JSONException e) {
            ConvLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Deprecated
    public boolean isConversationConnected() {
        return isNativeConversationConnected();
    }

    public boolean isPush2TalkMode() {
        // Objects.equals makes a null dialogMode compare false here instead of throwing.
        return Objects.equals(dialogMode, Constant.DialogMode.PUSH2TALK);
    }

    @Override
    public boolean isDuplexMode() {
        return dialogMode == Constant.DialogMode.DUPLEX;
    }

    /**
     * Synchronized so the cache and the pushes stay consistent across callers; a null buffer is
     * ignored. The cached copy is taken before branching, while the direct WebSocket send below
     * uses the caller's array.
     */
    @Override
    public synchronized void sendAudioData(byte[] data) {

        if (data == null) {
            return;
        }

        byte[] tmpData = data.clone();

        // Audio arriving before the chat starts is dropped, not cached. Each call appends the new
        // buffer, then pushes up to three of the oldest; a refused buffer goes back to the head
        // and ends the loop, so order is kept. Example: with two buffers waiting, a call appends a
        // third and sends all three if none is refused.
        if (chainMode == Constant.ChainMode.RTC) {
            if (rtcManager != null) {
                sendAudioCount++;
                if (!voiceChatStarted) {
                    return;
                }
                audioCache.addLast(tmpData);

                if (!audioCache.isEmpty()) {
                    int packageNum = Math.min(audioCache.size(), 3);
                    for (int i = 0; i < packageNum; ++i) {
                        byte[] cache = audioCache.pollFirst();
                        if (cache == null) {
                            break;
                        }

                        byte head = cache[0];
                        // Pushed as one channel at the external stream config's sample rate.
                        int ret = rtcManager.pushExternalAudioFrame(cache,
                                rtcConfig.getExternalAudioStreamConfig().sampleRate, 1);
                        if (ret != 0) {
                            audioCache.addFirst(cache);
                            ConvLog.w(TAG, "=========>send audio data failed,  " + ret + head+
                                    " cached to wait retry");
                            break;
                        }

                        if (sendAudioCount % 50 == 0) {
                            ConvLog.d(TAG, "=========>send 50 audio data packages " + ",every " + cache.length);
                        }


                    }
                }
            }
        } else if (chainMode == Constant.ChainMode.WEBSOCKET) {
            // Without a native conversation the audio is discarded.
            if (convInstance == null) {
                return;
            }
            ConvLog.v(TAG, "send  AudioData , voiceChatStarted : " + voiceChatStarted + ", current state : " + dialogState);
            // Once the chat has started, or with keyword spotting on, cached buffers go first in
            // arrival order, then the current one; otherwise the copy is cached. runConnectTask
            // clears the cache at the start of each connect, so only audio sent after that point
            // is kept.
            if (voiceChatStarted|| enableKWS) {
                if (!audioCache.isEmpty()) {
                    int size = audioCache.size();
                    ConvLog.i(TAG, "send Cached AudioData with " + size + "packages");
                    // 发送已经连接成功前缓存的语音数据
                    for (int i = 0; i < size; ++i) {
                        byte[] cache = audioCache.pollFirst();
                        if (cache == null) {
                            return;
                        }
                        convInstance.sendAudioData(cache, cache.length);
                    }
                }
                int ret = convInstance.sendAudioData(data, data.length);
                ConvLog.v(TAG, "send  AudioData length : " + data.length + ", ret : " + ret);
            } else {
                audioCache.addLast(tmpData);
            }
        }
    }

    /**
     * Passes reference audio straight to the native conversation under the same lock as
     * sendAudioData, so the two do not interleave; it needs a non-null buffer and an existing
     * conversation.
     */
    public synchronized void sendRefData(byte[] data) {
        convInstance.sendRefData(data, data.length);
    }

    @Override
    public void sendVideoFrame(TYVideoFrame videoFrame, IVideoChatPushFrameCallback callback) {
        VideoChatManager.getInstance().sendVideoFrame(videoFrame, callback);
    }

    @Override
    public int getNetworkQuality() {
        // Without an RTC manager, as in WebSocket mode or after destroy, the quality is reported
        // as unknown.
        if (rtcManager != null) {
            return rtcManager.getNetworkQuality();
        }
        return Constant.NetworkQuality.NETWORK_UNKNOWN;
    }

    public void setVideoContainer(ViewGroup videoContainer, Handler videoRenderHandler) {
        VideoChatManager.getInstance().setVideoContainer(videoContainer, videoRenderHandler);
    }

    // 用户主动打断
    @Override
    public void interrupt() {
        // 提交到工作线程，为了保证interrupt要排在正在connect的task后面
        conversationExecutor.submit(new MultiModalDialogRunnable(this, 4));
    }

    /**
     * Runs on the conversation executor; when the chat has not started it does nothing and reports
     * no result.
     */
    static void runInterruptTask(MultiModalDialog d) {
        long startTimeMS = System.currentTimeMillis();
        ConvLog.d(TAG, "interrupt begin");
        if (d.voiceChatStarted) {
            d.convInstance.interrupt();
        }
        ConvLog.d(TAG, "interrupt end:spendTime:" + (System.currentTimeMillis() - startTimeMS));
    }

    // 更新会话服务端底层参数
    public void updateInfo(JSONObject param) {
        try {
            JSONObject message = new JSONObject();
            message.put("type", "update_info");
            message.put("parameters", param);

            ConvLog.i(TAG, "updateMessage:: " + message);
            updateMessage(message.toString());
        } catch (JSONException e) {
            ConvLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void ossUploadImg(Context context, OssParam baseParam, OssUploadCallBack ossUploadCallBack) {
        OssImageUploader.getInstance().uploadImage(context, baseParam, ossUploadCallBack);
    }

    // 拾音开始
    @Override
    public void startSpeech() {
        // Runs on the shared sub-thread pool, not the conversation executor, so it is not ordered
        // after a queued connect; voiceChatStarted is checked when the task runs.
        ThreadPoolUtil.runOnSubThread(new MultiModalDialogRunnable(this, 1));
    }

    static void runStartSpeechTask(MultiModalDialog d) {
        if (d.voiceChatStarted) {
            d.convInstance.setAction(ConvConstants.ConvAppAction.START_HUMAN_SPEECH);
        }
    }

    // 拾音结束
    @Override
    public void stopSpeech() {
        // Queued on the same sub-thread pool as startSpeech, with the same run-time started check.
        ThreadPoolUtil.runOnSubThread(new MultiModalDialogRunnable(this, 5));
    }

    static void runStopSpeechTask(MultiModalDialog d) {
        if (d.voiceChatStarted) {
            d.convInstance.setAction(ConvConstants.ConvAppAction.STOP_HUMAN_SPEECH);
        }
    }

    // 取消拾音
    @Override
    public void cancelSpeech() {
        // Queued like startSpeech; the cancel action is sent only if the chat has started by the
        // time the task runs.
        ThreadPoolUtil.runOnSubThread(new MultiModalDialogRunnable(this, 3));
    }

    static void runCancelSpeechTask(MultiModalDialog d) {
        if (d.voiceChatStarted) {
            d.convInstance.setAction(ConvConstants.ConvAppAction.CANCEL_HUMAN_SPEECH);
        }
    }

    // 播放开始
    @Override
    public void sendResponseStarted() {
        // Each call starts a new thread that sends PLAYER_STARTED, so this code fixes no order
        // between calls made close together.
        if (convInstance != null) {
            ConvLog.d(TAG, "sendResponseEnded msg-> PLAYER_STARTED");
            Thread thread = new Thread(new MultiModalDialogRunnable(this, 2));
            thread.start();
        }
    }

    static void runSendResponseStartedTask(MultiModalDialog d) {
        d.convInstance.setAction(ConvConstants.ConvAppAction.PLAYER_STARTED);
    }

    // 播放结束
    @Override
    public void sendResponseEnded() {
        // Like sendResponseStarted but sends PLAYER_STOPPED; EVENT_INTERRUPT_ACCEPTED also calls
        // it.
        if (convInstance != null) {
            ConvLog.d(TAG, "sendResponseEnded msg-> PLAYER_STOPPED");
            Thread thread = new Thread(new MultiModalDialogRunnable(this, 6));
            thread.start();
        }
    }

    static void runSendResponseEndedTask(MultiModalDialog d) {
        d.convInstance.setAction(ConvConstants.ConvAppAction.PLAYER_STOPPED);
    }

    /**
     * If asset copying fails, convInstance stays null and the failure is reported through
     * onStartResult. A failed createConversation is reported through onErrorReceived instead, with
     * the engine's result code.
     */
    private void initNativeSdk() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        boolean result = ConvUtils.copyAssetsData(context);
        if (result) {
            ConvLog.d(TAG, "copy assets data done");
            convInstance = new NativeConversation();
            workspace = ConvUtils.getModelPath(context);
            if (context.getExternalCacheDir() != null) {
                debugPath = context.getExternalCacheDir().getAbsolutePath();
                FileUtil.createDir(debugPath);
            }
            int initResult = convInstance.createConversation(nativeConvCallback);
            ConvLog.d(TAG, "initSDK workspace = " + workspace + ";debugPath = " + debugPath);
            ConvLog.d(TAG, "initSDK result = " + initResult);
            if (initResult != 0) {
                ConvLog.e(TAG, "initSDK failed...");
                chatCallback.onErrorReceived(new TYError(initResult, null));
            }
        } else {
            ConvLog.e(TAG, "copy assets failed");
            chatCallback.onStartResult(false, new TYError(50, null));
        }

    }

    /**
     * Takes the process-wide RTC manager singleton and registers three callback sets. The join,
     * data-channel and audio callbacks below use the native conversation, so initNativeSdk must
     * have created it first.
     */
    private void initRtc() {
        long startTimeMS = System.currentTimeMillis();
        // 初始化RTC连接
        rtcManager = TYRtcManager.getInstance();
        rtcManager.initRTC(contextRef.get(), new IRTCTrackCallback() {
            @Override
            public void onConvEventTrackCallback(int level, String logMessage) {
                switch (level) {
                    case Log.VERBOSE:
                        ConvLog.d(TAG + "_RTC", logMessage);
                        break;
                    case Log.INFO:
                        ConvLog.i(TAG + "_RTC", logMessage);
                        break;
                    case Log.ERROR:
                        ConvLog.e(TAG + "_RTC", logMessage);
                        break;
                    default:
                        ConvLog.d(TAG + "_RTC", logMessage);
                        break;
                }
            }
        }, new IRTCEventCallback() {
            @Override
            public void RTCDataChannelCallback(String jsonData) {
                ConvLog.i(TAG, "[VoiceChatRTC] Recv dataChannelMessage:" + jsonData);
                try {
                    JSONObject msg = new JSONObject(jsonData);
                    if (msg.has("payload")) {
                        JSONObject payload = msg.getJSONObject("payload");
                        if (payload.has("output")) {
                            JSONObject output = payload.getJSONObject("output");
                            if (output.has("event")) {
                                if ("Started".equals(output.getString("event"))) {
                                    if (!receivedAllReadyMessage) {
                                        jsonData = new String(jsonData.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                                        convInstance.getResponse(jsonData);
                                        receivedAllReadyMessage = true;
                                        ConvLog.d(TAG, "[VoiceChatRTC] is ready message:" + receivedAllReadyMessage);
                                    }
                                } else {
                                    if (convInstance != null) {
                                        jsonData = new String(jsonData.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                                        convInstance.getResponse(jsonData);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void RTCErrorCallback(String msg, int errorCode, String extra) {
                ConvLog.e(TAG, "RTCErrorCallback:" + "msg:" + msg + ";" + "errorCode:" + errorCode);
                // Two messages are reports, not errors: networkQuality carries the value in
                // errorCode, and AliRtcStats carries it in extra. Both go to debug info.
                if (msg.equals("networkQuality")) {
                    chatCallback.onDebugInfoTrack(3,
                            Constant.TYDebugInfoType.NETWORK_MONITOR, "" + errorCode);
                } else if (msg.equals("AliRtcStats")) {
                    chatCallback.onDebugInfoTrack(3,
                            Constant.TYDebugInfoType.NETWORK_STATISTICS, extra);
                } else {
                    chatCallback.onErrorReceived(new TYError(errorCode, msg));
                }
            }

            @Override
            public void RTCSEICallback(long status, long sequenceId) {
                ConvLog.d(TAG, "[VoiceChatRTC] Recv SEI Metainfo, status:" + status + " , sid: " + sequenceId + ", last: " + lastAvatarStatus + ", " + lastAvatarSequentialId);
                // 如果收到状态和之前状态不同, 收到序号大于之前收到的序号,并且收到状态和上次状态不同，发送voice chat event
                if ((lastAvatarSequentialId == -1 || lastAvatarSequentialId < sequenceId) && lastAvatarStatus != status) {
                    String params = genAvatarStateChangeParams(lastAvatarStatus, status, sequenceId);
                    if (params != null && voiceChatStarted) {
                        convInstance.getResponse(params);
                    }
                    lastAvatarStatus = status;
                    lastAvatarSequentialId = sequenceId;
                }
            }
        }, new IRTCExternalCallback() {
            @Override
            public void RTCJoinChannelResult(int result) {
                ConvLog.i(TAG, "RTCJoinChannelResult:" + result);
                if (result != 0) {
                    // 加入RTC 频道失败
                    chatCallback.onStartResult(false,
                            new TYError(Constant.TYErrorKey.RTC.ERROR_CODE_JOIN_CHANNEL_FAILED,
                                    "RTCJoinChannel Failed with code:" + result));
                } else {
                    chatCallback.onStartResult(true, null);
                    // 建立长链接
                    convInstance.disconnect();
                    int connectResult = convInstance.connect(genDialogParams(""));
                    ConvLog.d(TAG, " and connect result:" + connectResult);
                }
            }

            @Override
            public void RTCCapturedAudioFrameCallback(IRTCExternalCallback.RTCAudioFrame audioFrame) {
                // 将RTC采集的音频直接送到内核VoiceChat
                if (voiceChatStarted) {
                    convInstance.sendAudioData(audioFrame.data, audioFrame.data.length);
                }
            }

            @Override
            public void RTCPlaybackAudioFrameCallback(IRTCExternalCallback.RTCAudioFrame audioFrame) {
                if (voiceChatStarted) {
                    if (isTTSPlayBack && (!isRtcUseInternalAudio())) {
                        chatCallback.onSynthesizedSpeech(audioFrame.data);
                    } else if (ttsPlayBackedOverSilenceCount < TTS_SAMPLE_RATE / 1000 * 200) {

                        // 累计静音未超过阈值时继续统计播放数据开头的静音
                        byte[] rtcPlayBackFrameData = audioFrame.data.clone();
                        int chunkDuration = bytesToMs(rtcPlayBackFrameData.length, TTS_SAMPLE_RATE);
                        int minNonSilenceThreshold = 5;
                        int silenceBytes = calculateSilenceBytes(rtcPlayBackFrameData, TTS_SAMPLE_RATE, minNonSilenceThreshold,
                                chunkDuration);
                        if (silenceBytes > 0) {
                            ttsPlayBackedOverSilenceCount += silenceBytes;
                        } else {
                            ttsPlayBackedOverSilenceCount = 0;

                        }
                    }

                    chatCallback.onPlaybackAudioData(audioFrame.data);
                }
            }

            @Override
            public void RTCPlaybackAudioVolumeCallback(int volume) {
                // 监听播放音频强度
                if (isNativeConversationConnected()) {
                    chatCallback.onConvSoundLevelCallback(volume / 255.f, Constant.TYVolumeSourceType.PLAYER);
                }
            }

            @Override
            public void RTCFirstFrameCallback(int timeCost) {
                ConvLog.d(TAG, "RTCFirstFrameCallback time cost:" + timeCost);
                if (rtcManager == null) {
                    ConvLog.e(TAG, "rtcManager is destroyed");
                    return;
                }
                chatCallback.onGotRenderView(rtcManager.getSurfaceView());
            }

            @Override
            public void RTCVideoFrameCallback(IRTCExternalCallback.RTCVideoFrame videoFrame) {
            }


            @Override
            public void RTCSwitchChatTypeResult(boolean result) {
                if (videoChatSwitchCallback != null) {
                    ConvLog.i(TAG, "switchChatType result:" + result);
                    videoChatSwitchCallback.onSwitchChatTypeResult(result, "");
                }
            }
        });
        long endTimeMS = System.currentTimeMillis();
        ConvLog.d(TAG, "initRtc cost :" + (endTimeMS - startTimeMS));
    }

    /**
     * Configures the process-wide video manager with the config and the static internal-video
     * flag; the auth task calls it just before VideoChatManager.start. Errors are only logged.
     */
    private void initVideoChat(TYVideoConfig config) {
        VideoChatManager.getInstance().init(contextRef.get(), new IVideoChatCallback() {
            @Override
            public void onError(int code, String message) {
                ConvLog.e(TAG, "onError: " + code + " " + message);
            }
        });
        VideoChatManager.getInstance().set(config);
        VideoChatManager.getInstance().setUseInternalVideo(isRtcUseInternalVideo());
    }

    // 构造会话连接参数
    private String genDialogParams(String token) {
        JSONObject param = new JSONObject();
        try {
            param.put("apikey", token);
            param.put("workspace", workspace);
            // 开启外部回声消除标志
            param.put("enable_external_aec_module", true);
            param.put("url", url);
            param.put("ws_version", 3);
            param.put("rtc_version", 3);
            param.put("heart_beat_interval_ms", 20000);

            if (chainMode == Constant.ChainMode.WEBSOCKET) {
                ConvLog.w("select AUDIO mode, setting ws params");
                param.put("chain_mode", "ws");
            } else {
                ConvLog.w("select VIDEO mode, setting rtc params");
                param.put("chain_mode", "rtc");
            }
            param.put("app_id", appId);
            param.put("workspace_id", workspaceId);
            if (this.dialogId != null && !this.dialogId.isEmpty()) {
                param.put("dialog_id", this.dialogId);
            }
            param.put("mode", dialogMode.getValue());
            param.put("debug_path", debugPath);
            param.put("ping_interval_ms", 2000);

            // ConvLog日志级别: 1 verbose, 2 debug, 3 info, 4 warn, 5 error
            switch (ConvLog.getLogLevel()) {
                case 1:
                    param.put("log_level", "verbose");
                    break;
                case 2:
                    param.put("log_level", "debug");
                    break;
                case 3:
                    param.put("log_level", "info");
                    break;
                case 4:
                    param.put("log_level", "warn");
                    break;
                case 5:
                    param.put("log_level", "error");
                    break;
            }

            // verbose日志级别下，写出来日志和wav文件
            if (ConvLog.getLogLevel() == 1) {
                param.put("save_wav", true);
                param.put("save_log", true);
            } else {
                param.put("save_wav", false);
                param.put("save_log", false);
            }

            // 句首词检测模型，model设置为null或空时不传
            if (this.model != null && !this.model.isEmpty()) {
                JSONObject nls_params = new JSONObject();
                nls_params.put("Start_model", this.model);
                param.put("nls_params", nls_params);
            }

            // word_list is sent only when the keyword array is non-empty; independent_kws_mode
            // comes from enableKWS.
            if (enableKWS) {
                JSONObject kws = new JSONObject();
                kws.put("independent_kws_mode", independentKwsMode);
                kws.put("vad_awake_front_timeout", 10000);
                if (kwsWords != null && kwsWords.length() > 0) {
                    kws.put("word_list", kwsWords);
                }
                param.put("key_words_spotting_attributes", kws);
                // 启用KWS时直接用kws_duplex替换模式
                param.put("mode", "kws_duplex");
            }

            param.put("channel_select", 1);

            // Caller parameters are merged last, so any key they share with the fixed ones,
            // including mode and chain_mode, wins; a null dialogParam throws here and the merge is
            // skipped.
            JSONObject additionalParam = dialogParam.getParametersAsJson();
            mergeJsonObjects(param, additionalParam);
        } catch (Exception e) {
            ConvLog.e(TAG, "genDialogParams occurred error:" + e.getMessage());
            e.printStackTrace();
        }
        String dialogParams = param.toString();
        // 日志中不输出apikey
        param.remove("apikey");
        ConvLog.d(TAG, "genDialogParams:" + param);
        return dialogParams;
    }


    /**
     * Shallow merge: each top-level source key replaces the destination value, and nested objects
     * are not combined. Example: destination {mode: duplex, a: {x: 1}} and source {a: {y: 2}}
     * gives {mode: duplex, a: {y: 2}}.
     */
    private void mergeJsonObjects(JSONObject destination, JSONObject source) throws JSONException {
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            destination.put(key, source.get(key));
        }
    }

    /**
     * Synchronously POSTs the auth request to url with the token as a Bearer header, on the
     * conversation executor thread. On any exception it reports an auth start failure itself and
     * returns null.
     */
    private JSONObject getAuthInfo(String token) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Content-Type", "application/json");

            JSONObject data = new JSONObject();
            data.put("task_group", "aigc");
            data.put("task", "multimodal-generation");
            data.put("function", "generation");
            // With the default model this sends multimodal-dialog-rtc.
            data.put("model", model + "-rtc");

            JSONObject input = new JSONObject();
            input.put("app_id", appId);
            input.put("workspace_id", workspaceId);
            if (this.dialogId != null && !this.dialogId.isEmpty()) {
                input.put("dialog_id", this.dialogId);
            }
            data.put("input", input);

            JSONObject additionalParam = dialogParam.getParametersAsJson();
            data.put("parameters", additionalParam);

            return ApiCaller.getInstance().callApi(url, "POST",
                    data.toString(), headers);
        } catch (Exception e) {
            ConvLog.e(TAG, Log.getStackTraceString(e));
            chatCallback.onStartResult(false, new TYError(Constant.TYErrorKey.RTC.ERROR_CODE_AUTH_FAILED,
                    e.getLocalizedMessage()));
            return null;
        }
    }

    /**
     * Builds a VoiceChat IsReady header with a fresh request id: a random UUID with its four
     * dashes removed, 32 hex characters.
     */
    private String genIsReadyParams() {
        JSONObject data = new JSONObject();
        try {
            String requestId = UUID.randomUUID().toString().replace("-", "");
            JSONObject header = new JSONObject();
            header.put("namespace", "VoiceChat");
            header.put("name", "IsReady");
            header.put("request_id", requestId);
            data.put("header", header);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String dataStr = data.toString();
        ConvLog.d(TAG, "genIsReadyParams:" + dataStr);
        return dataStr;
    }

    /**
     * The previous countdown is cancelled and the counter raised at once; the new countdown is
     * built in a task posted to the main thread, whose looper delivers its callbacks, so
     * onSpeechTimeout arrives on the main thread. The task skips building if a cancel has brought
     * the count back to zero in the meantime.
     */
    private void enableTimeoutTimer() {
        ConvLog.d(TAG, "enter enableTimeoutTimer");
        if (speechTimeoutTimer != null) {
            speechTimeoutTimer.cancel();
        }
        speechTimeoutCounter.increment();

        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (speechTimeoutCounter.getCount() <= 0) {
                    ConvLog.i(TAG, "TimeoutTimer: skip timer ");
                    return;
                }
                ConvLog.d(TAG, "enableTimeoutTimer");
                speechTimeoutTimer = new CountDownTimer(speechTimeout, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        chatCallback.onSpeechTimeout(speechTimeout);
                    }
                };
                speechTimeoutTimer.start();
            }
        });
    }

    /**
     * Decrements only when a timer exists and the count is positive, so repeated cancels cannot
     * drive it below zero. Example: armed once, the count is 1; a cancel before the posted task
     * runs, with an earlier timer present, drops it to 0, and the posted task skips building a new
     * countdown.
     */
    public void cancelTimeoutTimer() {
        if (speechTimeoutTimer != null && speechTimeoutCounter.getCount() > 0) {
            ConvLog.i(TAG, "cancelTimeoutTimer");
            speechTimeoutCounter.decrement();
            speechTimeoutTimer.cancel();
        }
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Produces {type: rtc, from_state, to_state, seq_id} for getResponse; it returns null only if
     * building fails, and the caller then sends nothing.
     */
    private String genAvatarStateChangeParams(long lastStatus, long currentStatus, long sequenceId) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", "rtc");
            data.put("from_state", lastStatus);
            data.put("to_state", currentStatus);
            data.put("seq_id", sequenceId);
            String info = data.toString();
            ConvLog.d(TAG, "genAvatarStateChangeParams:" + info);
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            ConvLog.e(TAG, "genAvatarStateChangeParams failed:" + e.getMessage());
        }
        return null;
    }

    /**
     * True only when the conversation exists and its connection state equals DIALOG_CONNECTED.
     */
    private boolean isNativeConversationConnected() {
        return (convInstance != null) && (convInstance.getState(ConvConstants.ConvStateType.CONNECTION_STATE) ==
                ConvConstants.ConnectionState.DIALOG_CONNECTED.getCode());
    }

    public static boolean isRtcUseInternalAudio() {
        return rtcUseInternalAudio;
    }

    public static boolean isRtcUseInternalVideo() {
        return rtcUseInternalVideo;
    }

    /**
     * extra_info and agent_info hold JSON text, so each is read as a string and parsed again.
     * Returns true at the first intent_infos entry with domain voice_translate and intent
     * open_voice_translate. A missing payload, an entry lacking domain or intent, or any parse
     * error gives false.
     */
    private boolean parseResponseResult(String response) {
        try {
            JSONObject jsonData = new JSONObject(response);
            JSONObject payload = jsonData.getJSONObject("payload");
            if (payload.has("output")) {
                JSONObject output = payload.getJSONObject("output");
                if (output.has("extra_info") && !output.isNull("extra_info")) {
                    JSONObject extrainfo = new JSONObject(output.getString("extra_info"));
                    if (extrainfo.has("agent_info")) {
                        JSONObject agent = new JSONObject(extrainfo.getString("agent_info"));
                        if (agent.has("intent_infos")) {
                            JSONArray intent_infos = agent.getJSONArray("intent_infos");
                            for (int i = 0; i < intent_infos.length(); i++) {
                                JSONObject intentInfo = intent_infos.getJSONObject(i);
                                String domain = intentInfo.getString("domain");
                                String intent = intentInfo.getString("intent");
                                if ("voice_translate".equals(domain) && "open_voice_translate".equals(intent)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Called on each conversation start, so SEI sequence numbers from an earlier session cannot
     * block the first change of a new one.
     */
    private void resetSEIStatus() {
        lastAvatarStatus = 2L;
        lastAvatarSequentialId = -1;
    }


    /**
     * Keeps any keyword list set earlier; the three-argument form replaces it.
     */
    public void enableKWS(boolean enableKWS, boolean independentKwsMode) {
        this.enableKWS = enableKWS;
        this.independentKwsMode = independentKwsMode;
    }

    public void enableKWS(boolean enableKWS, boolean independentKwsMode, JSONArray keywords) {
        this.enableKWS = enableKWS;
        this.independentKwsMode = independentKwsMode;
        this.kwsWords = keywords;
    }

    @Override
    public void createConversation(MultiModalRequestParam requestParam, IDialogCallback dialogCallback) {
        ConvLog.d(TAG, "createConversation begin");
        this.chatCallback = dialogCallback;
        this.dialogParam = requestParam;
        // 初始化Voice Chat SDK
        initNativeSdk();
        ConvLog.i(TAG, "init voice chat end");
        if (chainMode == Constant.ChainMode.RTC) {
            ConvLog.i(TAG, "initRtc begin");
            initRtc();
            rtcConfig.setUseRtcInternalAudio(isRtcUseInternalAudio());
            TYRtcManager.getInstance().setRtcConfig(rtcConfig);
            ConvLog.i(TAG, "initRtc end");
        }
    }

    @Override
    public void start(String token, String dialogId) {
        ConvLog.w(TAG, "connect begin with sdk:" + VersionUtil.getVersion()
                + "; compile time:" + VersionUtil.getCompileTime());
        if (voiceChatStarted) {
            ConvLog.w(TAG, "---> Protected logic: Unexpected voiceChatStarted, should disconnect first");
            stop();
        }
        this.dialogId = dialogId;

        // In WebSocket mode the token becomes the connect apikey; in RTC mode it is used only for
        // the auth request.
        if (chainMode == Constant.ChainMode.WEBSOCKET) {
            // 在线程池中添加新任务
            conversationExecutor.submit(new MultiModalDialogArgRunnable(this, 0, token));
        } else {
            // rtc 模式，先鉴权再加入RTC频道
            conversationExecutor.submit(new MultiModalDialogArgRunnable(this, 1, token));
        }
    }

    /**
     * Clears cached audio, then connects with parameters built on this worker thread from the
     * fields set by createConversation and start.
     */
    static void runConnectTask(MultiModalDialog d, String token) {
        d.audioCache.clear();
        ConvLog.d(TAG, "VoiceChat mode connect begin");
        ConvLog.d(TAG, "VoiceChat mode connect result:" + d.convInstance.connect(d.genDialogParams(token)));
    }

    /**
     * Checks the auth reply in order: null, success false (status_code as message), error_code
     * joined with error_message, then a missing request_id. Each check reports
     * ERROR_CODE_AUTH_FAILED and stops. A field missing later also throws and is reported the same
     * way, with the exception text.
     */
    static void runStartWithAuthTask(MultiModalDialog d, String token) {
        JSONObject authInfo = d.getAuthInfo(token);
        ConvLog.d(TAG, "getAuthInfo result:" + authInfo);
        try {
            if (authInfo == null) {
                TYError error = new TYError(Constant.TYErrorKey.RTC.ERROR_CODE_AUTH_FAILED, "RTC Auth failed, no response");
                ConvLog.e(TAG, error.toString());
                d.chatCallback.onStartResult(false, error);
                return;
            }
            if (authInfo.has("success") && !authInfo.getBoolean("success")) {
                int statusCode = authInfo.getInt("status_code");
                d.chatCallback.onStartResult(false, new TYError(Constant.TYErrorKey.RTC.ERROR_CODE_AUTH_FAILED, String.valueOf(statusCode)));
                return;
            }
            if (authInfo.has("error_code")) {
                String errorMessage = authInfo.getInt("error_code") + authInfo.getString("error_message");
                d.chatCallback.onStartResult(false, new TYError(Constant.TYErrorKey.RTC.ERROR_CODE_AUTH_FAILED, errorMessage));
                return;
            }
            // 缺少request_id时抛出异常
            authInfo.getString("request_id");
            // Fields may sit under an output object or at the top level; request_id is checked on
            // the outer object before unwrapping.
            if (authInfo.has("output") && authInfo.get("output") instanceof JSONObject) {
                authInfo = authInfo.getJSONObject("output");
            }
            String rtcAppId = authInfo.getString("app_id");
            String channel = authInfo.getString("channel");
            String nonce = authInfo.getString("nonce");
            // The single gslb string is wrapped as a one-element array for setRtcChannelInfo.
            String[] gslb = {authInfo.getString("gslb")};
            long timestamp = authInfo.getLong("timestamp");
            String rtcToken = authInfo.getString("token");
            String userIdClient = authInfo.getString("user_id_client");
            String userIdVoiceChat = authInfo.getString("user_id_voicechat");
            TYRtcManager.getInstance().setRtcChannelInfo(rtcAppId, channel, userIdClient, rtcToken, timestamp,
                    nonce, gslb, userIdVoiceChat);
            // The join result arrives later through RTCJoinChannelResult, which connects the
            // native conversation; video chat setup and start follow here without waiting for that
            // result.
            TYRtcManager.getInstance().joinRtcChannel();
            d.videoConfig = new TYVideoConfig(640, 1080, 24);
            d.initVideoChat(d.videoConfig);
            VideoChatManager.getInstance().start();
        } catch (Exception e) {
            e.printStackTrace();
            d.chatCallback.onStartResult(false, new TYError(Constant.TYErrorKey.RTC.ERROR_CODE_AUTH_FAILED, e.getLocalizedMessage()));
        }
    }

    @Override
    public void stop() {
        // 停止一切发送音频数据的接口，异步执行，此函数返回，SDK内部状态并不一定为destroy
        voiceChatStarted = false;
        // voiceChatStarted is cleared on the caller's thread, so audio and speech actions stop
        // before the queued disconnect runs.
        conversationExecutor.submit(new MultiModalDialogRunnable(this, 0));
    }

    /**
     * Leaves the RTC channel but keeps the engine for a later start; destroy is what releases it.
     * The video manager is released only in RTC mode, and the audio cache is emptied.
     */
    static void runStopTask(MultiModalDialog d) {
        ConvLog.d(TAG, "enter disconnect");
        d.receivedAllReadyMessage = false;
        if (d.convInstance != null) {
            d.convInstance.disconnect();
        }
        if (d.rtcManager != null) {
            d.rtcManager.leaveRTCChannel();
        }
        if (d.chainMode == Constant.ChainMode.RTC) {
            VideoChatManager.getInstance().release();
        }
        d.audioCache.clear();
        ConvLog.i(TAG, "disconnect!!!");
    }

    /**
     * Applies to the process-wide RTC manager, so it affects any session using that manager.
     */
    public void enableStatsReport(boolean isReport) {
        TYRtcManager.getInstance().enableStatsReport(isReport);
    }
}
