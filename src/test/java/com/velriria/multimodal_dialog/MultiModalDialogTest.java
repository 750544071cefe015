/*
 * Drives MultiModalDialog under Robolectric over both the WebSocket chain and the RTC chain, and
 * records each callback as a string in a Rec log so tests can check content and order. Every
 * dialog is built with createConversation before start. Helpers pump the main looper until an
 * entry appears, synthesize 16-bit PCM, and use reflection to read private fields and to call
 * NativeConversation's private callback entry points. Injected events therefore take the same path
 * through the dialog as engine events. The RTC tests serve the authorization reply from a
 * MockWebServer, and the dialog becomes ready only after the engine receives a Started
 * data-channel message.
 */
package com.velriria.multimodal_dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;

import com.alibaba.ty.conv.ConvConstants;
import com.alibaba.ty.conv.ConvConstants.ConvEventType;
import com.alibaba.ty.conv.ConvEvent;
import com.alibaba.ty.conv.NativeConversation;
import com.velriria.multimodal_dialog.Constant.DialogMode;
import com.velriria.multimodal_dialog.alirtc.TYRtcEngine;
import com.velriria.multimodal_dialog.data.IDialogCallback;
import com.velriria.multimodal_dialog.data.TYError;
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiModalDialogTest {
    /**
     * Data-channel message the RTC tests push through the engine; before it arrives the dialog
     * does not report "ready", and speech and interrupt requests have no effect.
     */
    static final String STARTED = "{\"payload\":{\"output\":{\"event\":\"Started\"}}}";
    /**
     * Authorization reply; its output fields reappear one by one in the engine's ChannelInfo,
     * which rtcStartAuthorizesJoinsAndConnects checks field by field.
     */
    static final String AUTH = "{\"request_id\":\"r1\",\"output\":{\"app_id\":\"ra\",\"channel\":\"ch\",\"nonce\":\"no\","
            + "\"gslb\":\"gs\",\"timestamp\":123,\"token\":\"tk\",\"user_id_client\":\"uc\",\"user_id_voicechat\":\"uv\"}}";

    /**
     * Callbacks arrive on other threads while the test reads, so both lists are copy-on-write and
     * the byte count is volatile; onConnected runs only after a successful start, so a test can
     * send audio right at connect time.
     */
    static class Rec implements IDialogCallback {
        final List<String> log = new CopyOnWriteArrayList<>();
        final List<String> mic = new CopyOnWriteArrayList<>();
        volatile int speech;
        Runnable onConnected = () -> { };

        public void onSpeechTimeout(long t) { log.add("timeout:" + t); }
        public void onReadyToSpeech() { log.add("ready"); }
        public void onStartResult(boolean ok, TYError e) {
            // Entries read "start:true" or "start:false:code:message"; the RTC failure assertions
            // compare against this exact format.
            log.add("start:" + ok + (e == null ? "" : ":" + e.getCode() + ":" + e.getMessage()));
            if (ok) onConnected.run();
        }
        public void onKeyWordSpotted(String k, Constant.KeyWordsType t) { log.add("kws:" + k + ":" + t); }
        public void onInterruptResult(boolean ok, TYError e) { log.add("interrupt:" + ok); }
        public void onGotRenderView(SurfaceView v) { }
        public void onErrorReceived(TYError e) { log.add("error:" + e.getCode() + ":" + e.getMessage()); }
        public void onPlaybackAudioData(byte[] d) { }
        /**
         * Only microphone levels are kept, as strings, so tests can compare values such as "0.1"
         * exactly.
         */
        public void onConvSoundLevelCallback(float l, Constant.TYVolumeSourceType s) { if (s == Constant.TYVolumeSourceType.MIC) mic.add("" + l); }
        public void onConvEventCallback(ConvEvent e) {
            // Failed events also carry status and error message so the log shows which path
            // produced them; every other event is logged by its bare enum name.
            log.add(e.getEventType() == ConvEventType.EVENT_CONVERSATION_FAILED
                    ? e.getEventType() + ":" + e.getStatusCode() + ":" + e.getErrorMessage() : e.getEventType().name());
        }
        public void onConvStateChangedCallback(ConvConstants.DialogState s) { log.add(s.name()); }
        public void onSynthesizedSpeech(byte[] d) { speech += d.length; }
        public void onDebugInfoTrack(int i, Constant.TYDebugInfoType t, String info) { log.add("debug:" + t); }
    }

    static MultiModalDialog ws(DialogMode mode, Rec r) {
        return dialog("ws://127.0.0.1:9/ws", Constant.ChainMode.WEBSOCKET, mode, r);
    }

    /**
     * Upstream mode follows the dialog mode, with type AudioOnly and a 16000 Hz downstream; later
     * checks read these values back from engine parameters and from the RTC auth body.
     */
    static MultiModalDialog dialog(String url, Constant.ChainMode chain, DialogMode mode, Rec r) {
        MultiModalDialog d = new MultiModalDialog(RuntimeEnvironment.getApplication(), url, chain, "ws1", "app1", mode);
        d.createConversation(MultiModalRequestParam.builder()
                .upStream(MultiModalRequestParam.UpStream.builder().mode(mode.getValue()).type("AudioOnly").build())
                .downStream(MultiModalRequestParam.DownStream.builder().sampleRate(16000).build()).build(), r);
        return d;
    }

    /**
     * Posted callbacks run only when the paused main looper is idled, so this idles and sleeps 20
     * ms up to 1500 times (about 30 s), then fails with the whole log in the message.
     */
    static void await(Rec r, String s) throws Exception {
        for (int i = 0; i < 1500 && !r.log.contains(s); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(s + " in " + r.log, r.log.contains(s));
    }

    /**
     * Greedy subsequence match that tolerates entries in between: log [A, X, B] passes for A, B,
     * but [B, A] matches only A, so at ends at 1 and the check fails.
     */
    static void inOrder(List<String> log, String... items) {
        int at = 0;
        for (String s : log) if (at < items.length && s.equals(items[at])) at++;
        assertEquals(log.toString(), items.length, at);
    }

    /**
     * ms * 32 bytes is 16 samples per ms at 2 bytes each, i.e. 16 kHz mono 16-bit; pcm(20, 1280)
     * is 640 bytes, and amp 0 gives silence.
     */
    static byte[] pcm(int ms, int amp) {
        byte[] b = new byte[ms * 32];
        for (int i = 0; i < b.length / 2; i++) {
            // Samples 0–7 are positive and 8–15 negative, a square wave with a 16-sample period;
            // each sample is written low byte first.
            short x = (short) ((i / 8) % 2 == 0 ? amp : -amp);
            b[2 * i] = (byte) x;
            b[2 * i + 1] = (byte) (x >> 8);
        }
        return b;
    }

    static NativeConversation conv(MultiModalDialog d) throws Exception {
        return (NativeConversation) field(d, "convInstance");
    }

    static Object field(MultiModalDialog d, String name) throws Exception {
        Field f = MultiModalDialog.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(d);
    }

    /**
     * The ConvEvent carries "err" as its error message, which is why injected failures are logged
     * with ":err".
     */
    static void emit(MultiModalDialog d, ConvEventType t, boolean term, int status, String resp) throws Exception {
        Method m = NativeConversation.class.getDeclaredMethod("onConvEventCallback_", ConvEvent.class);
        m.setAccessible(true);
        m.invoke(conv(d), new ConvEvent(term, t.getCode(), status, resp, "err", "", ""));
    }

    static void listening(MultiModalDialog d) throws Exception {
        Method m = NativeConversation.class.getDeclaredMethod("onConvStateChangedCallback_", int.class);
        m.setAccessible(true);
        m.invoke(conv(d), ConvConstants.DialogState.DIALOG_LISTENING.getCode());
    }

    @Test
    public void webSocketDialogRunsATurn() throws Exception {
        Rec r = new Rec();
        MultiModalDialog d = ws(DialogMode.DUPLEX, r);
        d.setDialogTimeout(300);
        // These three frames are sent at connect time, before the dialog is listening.
        r.onConnected = () -> { for (int amp : new int[]{1280, 2560, 3840}) d.sendAudioData(pcm(20, amp)); };
        d.start("key", "");
        await(r, "DIALOG_LISTENING");
        assertTrue(r.log.contains("ready"));
        // No level has been reported yet for the early frames.
        assertTrue(r.mic.isEmpty());
        d.sendAudioData(pcm(20, 5120));
        // Once a frame is sent while listening, all four levels arrive in order, rising by 0.1 for
        // each 1280 of amplitude.
        assertEquals(Arrays.asList("0.1", "0.2", "0.3", "0.4"), r.mic);
        NativeConversation c = conv(d);
        assertEquals("duplex ws key", c.getParameter("mode") + " " + c.getParameter("chain_mode") + " " + c.getParameter("apikey"));
        assertEquals("multimodal-dialog", new JSONObject(c.getParameter("nls_params")).getString("Start_model"));
        assertEquals("AudioOnly", new JSONObject(c.getParameter("upstream")).getString("type"));

        // Advancing the looper clock 400 ms passes the 300 ms dialog timeout set above, which
        // yields the timeout callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(r.log.contains("timeout:300"));

        r.log.clear();
        // 300 ms of loud audio followed by 700 ms of silence makes one spoken turn.
        d.sendAudioData(pcm(300, 5120));
        d.sendAudioData(pcm(700, 0));
        inOrder(r.log, "EVENT_SENTENCE_BEGIN", "EVENT_HUMAN_SPEAKING_DETAIL", "EVENT_SENTENCE_END", "DIALOG_THINKING",
                "EVENT_DATA_OUTPUT_STARTED", "DIALOG_RESPONDING", "EVENT_RESPONDING_DETAIL",
                "debug:PERFORMANCE_MONITOR", "EVENT_DATA_OUTPUT_COMPLETED");
        assertTrue(r.speech > 0);
        // Ending the response returns the dialog to listening; stop then brings it to idle before
        // destroy.
        d.sendResponseEnded();
        await(r, "DIALOG_LISTENING");
        d.stop();
        await(r, "DIALOG_IDLE");
        d.destroy();
    }

    @Test
    public void webSocketDialogRules() throws Exception {
        Rec r = new Rec();
        MultiModalDialog d = ws(DialogMode.TAP2TALK, r);
        // In TAP2TALK mode, keyword spotting turns the engine mode into "kws_duplex", as asserted
        // below.
        d.enableKWS(true, false, new JSONArray().put("hey").put("yo"));
        d.setModel("");
        String intent = new JSONObject().put("intent_infos", new JSONArray().put(
                new JSONObject().put("domain", "voice_translate").put("intent", "open_voice_translate"))).toString();
        java.io.File turns = java.io.File.createTempFile("turns", ".txt");
        // One scripted turn: heard text, reply, an empty field, then the intent JSON.
        java.nio.file.Files.writeString(turns.toPath(), "hey, translate\tok\t\t" + intent + "\n");
        System.setProperty("conv.turns", turns.getPath());
        d.start("key", "");
        await(r, "ready");
        // The property is cleared once the dialog is ready so it does not leak into later tests.
        System.clearProperty("conv.turns");
        assertEquals("kws_duplex", conv(d).getParameter("mode"));
        assertEquals("hey", new JSONObject(conv(d).getParameter("key_words_spotting_attributes"))
                .getJSONArray("word_list").getString(0));
        // setModel("") leaves nls_params empty, whereas the default run carries a Start_model
        // entry.
        assertEquals("", conv(d).getParameter("nls_params"));

        r.log.clear();
        d.sendAudioData(pcm(300, 5120));
        d.sendAudioData(pcm(700, 0));
        inOrder(r.log, "kws:hey:MAIN", "EVENT_KEYWORD_SPOTTED", "EVENT_SENTENCE_BEGIN", "DIALOG_RESPONDING");
        // The voice-translate intent sets both monologue flags.
        assertEquals(Arrays.asList(true, true), Arrays.asList(field(d, "set_monologue"), field(d, "is_monologue")));
        d.sendResponseEnded();
        await(r, "DIALOG_LISTENING");
        // The first return to listening clears only is_monologue; set_monologue stays true until a
        // further DIALOG_LISTENING state.
        assertEquals(Arrays.asList(true, false), Arrays.asList(field(d, "set_monologue"), field(d, "is_monologue")));
        listening(d);
        assertEquals(false, field(d, "set_monologue"));

        r.log.clear();
        // The keyword tag "x" is reported as type OTHER; the main word earlier came through as
        // MAIN.
        emit(d, ConvEventType.EVENT_KEYWORD_SPOTTED, false, 0,
                "{\"payload\":{\"output\":{\"keyword_str\":\"yo\",\"keyword_tag\":\"x\"}}}");
        emit(d, ConvEventType.EVENT_OTHER_MESSAGE, false, 0, "{\"header\":{\"event\":\"task-started\"},\"payload\":{}}");
        // A close code of 1006 with a status produces an extra failed event that carries the close
        // code and status, then the message itself; close code 1000 passes only the message
        // through.
        emit(d, ConvEventType.EVENT_OTHER_MESSAGE, false, 0, "{\"header\":{},\"payload\":{\"closecode\":1006,\"status\":\"gone\"}}");
        emit(d, ConvEventType.EVENT_OTHER_MESSAGE, false, 0, "{\"header\":{},\"payload\":{\"closecode\":1000}}");
        // For status 123 the error callback carries the response body as its message, while for
        // 40020000 it carries the event's error message; each error is followed by the failed
        // event.
        emit(d, ConvEventType.EVENT_CONVERSATION_FAILED, false, 123, "{\"x\":1}");
        emit(d, ConvEventType.EVENT_CONVERSATION_FAILED, false, 40020000, "{}");
        assertEquals(Arrays.asList("kws:yo:OTHER", "EVENT_KEYWORD_SPOTTED",
                "EVENT_CONVERSATION_STARTED", "EVENT_OTHER_MESSAGE",
                "EVENT_CONVERSATION_FAILED:1006:gone", "EVENT_OTHER_MESSAGE", "EVENT_OTHER_MESSAGE",
                "error:123:{\"x\":1}", "EVENT_CONVERSATION_FAILED:123:err",
                "error:40020000:err", "EVENT_CONVERSATION_FAILED:40020000:err"), r.log);
        d.destroy();

        Rec r2 = new Rec();
        MultiModalDialog d2 = ws(DialogMode.DUPLEX, r2);
        // An empty key ends in an error callback and the dialog never becomes ready.
        d2.start("", "");
        await(r2, "error:40000004:apikey is empty");
        assertFalse(r2.log.contains("ready"));
        d2.destroy();
    }

    /**
     * Each call enqueues exactly one reply, so repeated starts on the same server each consume
     * their own answer.
     */
    static MultiModalDialog rtcStart(MockWebServer server, String answer, DialogMode mode, Rec r) {
        server.enqueue(new MockResponse().setBody(answer));
        MultiModalDialog d = dialog(server.url("/auth").toString(), Constant.ChainMode.RTC, mode, r);
        d.start("key", "dlg1");
        return d;
    }

    @Test
    public void pushToTalkAndInterruptReachEngineOnlyAfterStart() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            Rec r = new Rec();
            MultiModalDialog d = rtcStart(server, AUTH, DialogMode.PUSH2TALK, r);
            await(r, "EVENT_CONVERSATION_CONNECTED");
            // Before the Started message, neither call may produce a sentence or an interrupt
            // result; the sleep gives such output time to show up.
            d.startSpeech();
            d.interrupt();
            Thread.sleep(300);
            assertFalse(r.log.toString(), r.log.contains("EVENT_SENTENCE_BEGIN") || r.log.contains("interrupt:false"));

            TYRtcEngine.getCurrentEngine().receiveDataChannelMessage(STARTED);
            await(r, "ready");
            d.startSpeech();
            await(r, "EVENT_SENTENCE_BEGIN");
            // Cancelling and then stopping yields no speaking detail, so the cancelled turn is
            // dropped.
            d.cancelSpeech();
            Thread.sleep(1000);
            d.stopSpeech();
            Thread.sleep(1000);
            assertFalse(r.log.contains("EVENT_HUMAN_SPEAKING_DETAIL"));
            r.log.clear();
            d.startSpeech();
            await(r, "EVENT_SENTENCE_BEGIN");
            d.stopSpeech();
            await(r, "EVENT_DATA_OUTPUT_COMPLETED");
            assertTrue(r.log.contains("EVENT_HUMAN_SPEAKING_DETAIL"));
            // After the reply completes, the first interrupt reports true and an immediate second
            // one reports false.
            d.interrupt();
            await(r, "interrupt:true");
            d.interrupt();
            await(r, "interrupt:false");
            d.destroy();
        }
    }

    @Test
    public void rtcStartAuthorizesJoinsAndConnects() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            Rec r = new Rec();
            MultiModalDialog d = rtcStart(server, AUTH, DialogMode.DUPLEX, r);
            await(r, "EVENT_CONVERSATION_CONNECTED");
            assertEquals("start:true", r.log.get(0));
            RecordedRequest req = server.takeRequest();
            // The key travels only in the Bearer header; the engine's apikey parameter stays empty
            // on this chain.
            assertEquals("POST Bearer key", req.getMethod() + " " + req.getHeader("Authorization"));
            JSONObject body = new JSONObject(req.getBody().readUtf8());
            assertEquals("multimodal-dialog-rtc", body.getString("model"));
            assertEquals("dlg1", body.getJSONObject("input").getString("dialog_id"));
            assertEquals("AudioOnly", body.getJSONObject("parameters").getJSONObject("upstream").getString("type"));
            TYRtcEngine e = TYRtcEngine.getCurrentEngine();
            TYRtcEngine.ChannelInfo ci = e.getChannelInfo();
            // Mapping from AUTH: app_id→appId, channel→channelId, user_id_client→userId, nonce,
            // token, gslb→gslb[0], user_id_voicechat→authServer, timestamp.
            assertEquals(Arrays.asList("ra", "ch", "uc", "no", "tk", "gs", "uv", 123L),
                    Arrays.asList(ci.appId, ci.channelId, ci.userId, ci.nonce, ci.token, ci.gslb[0], ci.authServer, ci.timestamp));
            assertTrue(e.isJoined());
            assertEquals("rtc", conv(d).getParameter("chain_mode"));
            assertEquals("", conv(d).getParameter("apikey"));

            e.receiveDataChannelMessage(STARTED);
            await(r, "ready");
            await(r, "DIALOG_LISTENING");
            // A message with a header is forwarded unchanged onto the RTC data channel.
            emit(d, ConvEventType.EVENT_OTHER_MESSAGE, false, 0, "{\"header\":{\"k\":1},\"payload\":{}}");
            assertEquals("{\"header\":{\"k\":1},\"payload\":{}}", e.getSentDataChannelMessages().get(0));
            d.destroy();
            // destroy leaves the channel.
            assertFalse(e.isJoined());

            List<String> got = new ArrayList<>();
            // Replies in order: not JSON, success false with a status code, an error code with a
            // message, and output without the expected fields.
            for (String bad : new String[]{"no json", "{\"success\":false,\"status_code\":403}",
                    "{\"error_code\":401,\"error_message\":\"bad key\"}", "{\"output\":{}}"}) {
                Rec rb = new Rec();
                MultiModalDialog db = rtcStart(server, bad, DialogMode.DUPLEX, rb);
                for (int i = 0; i < 1500 && rb.log.isEmpty(); i++) Thread.sleep(20);
                got.add(rb.log.get(0));
                db.destroy();
            }
            // Every failure uses code 1001; its message is the fixed no-response text, the status
            // code, or the error code joined to the error message.
            assertEquals(Arrays.asList("start:false:1001:RTC Auth failed, no response", "start:false:1001:403",
                    "start:false:1001:401bad key"), got.subList(0, 3));
            // The fourth reply's message mentions request_id.
            assertTrue(got.get(3), got.get(3).startsWith("start:false:1001:") && got.get(3).contains("request_id"));
        }
    }
}
