/*
 * Drives the app's MainActivity the way the Flutter side would: it sends method calls on the
 * bailian channel and collects every message posted on MainActivity.EVENT_CHANNEL as a string.
 * Tests then wait for text to appear in that list. Microphone input comes from a ShadowAudioRecord
 * source of synthesized PCM, played audio is counted through ShadowAudioTrack listeners, and a
 * conv.turns file scripts what the dialog hears and answers. Reflection resets the BaiLianUtil
 * singleton before each test and reads private state of the conversation, the dialog and its
 * engine; tearDown stops any dialog still held.
 */
package com.wellafen.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.ty.conv.NativeConversation;
import com.calvito.BaiLianEntrance;
import com.calvito.MultimodalConversation;
import com.calvito.UtilKeyBaiLianAndroid;
import com.calvito.app.BaiLianUtil;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** The app's voice dialog as Dart sees it through MainActivity's channels. */
@RunWith(RobolectricTestRunner.class)
public class VoiceDialogTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private MainActivity activity;
    private BinaryMessenger dart;

    /** A 440 Hz tone of {@code toneMs} after {@code silenceMs} of silence, as 16-bit PCM. */
    public static byte[] toneAfter(int silenceMs, int toneMs) {
        // Size is (silence + tone) ms × RATE/1000 samples × 2 bytes; with RATE 16000,
        // toneAfter(300, 800) is 1100 × 16 × 2 = 35200 bytes, and multiplying before dividing
        // keeps odd millisecond counts exact.
        ByteBuffer out = ByteBuffer.allocate((silenceMs + toneMs) * Microphone.RATE / 1000 * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Skipping the position leaves the leading silence as zero bytes; the loop then fills a
        // 440 Hz sine of amplitude 8000 until the buffer is full.
        out.position(silenceMs * Microphone.RATE / 1000 * 2);
        for (int i = 0; out.hasRemaining(); i++) {
            out.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / Microphone.RATE)));
        }
        return out.array();
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance makes each test build a fresh entrance and conversation.
        field(BaiLianUtil.class, "instance").set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("conv.turns");
        ShadowAudioRecord.clearSource();
        MultimodalConversation conversation = conversation();
        // Stop only while a dialog is still held, so tests that already stopped are not stopped
        // twice.
        if (field(MultimodalConversation.class, "multiModalDialog").get(conversation) != null) {
            invoke(UtilKeyBaiLianAndroid.bl_stop);
        }
    }

    @Test
    public void startConnectsAndReportsTheLog() {
        start(true, new byte[0]);
        // An unknown method key gets the fixed no-match reply with code "1".
        assertTrue(invoke("x").contains("{\"msg\":\"没有匹配的key\",\"code\":\"1\"}"));
        await("🎤 你说，我正在听");
        assertTrue(has("EventChannel 创建成功") && has("连接成功，耗时") && has("对话准备完成"));
    }

    @Test
    public void permissionsAreAskedThenDeniedOrGranted() {
        // Without permissions, start still replies with success but asks for RECORD_AUDIO and
        // CAMERA.
        String reply = start(false, new byte[0]);
        assertTrue(reply.contains("启动成功"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        assertArrayEquals(new String[] {RECORD_AUDIO, CAMERA}, asked);
        int denied = PackageManager.PERMISSION_DENIED;
        // Denying both shows a toast, and no connection appears within 500 ms.
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[] {denied, denied});
        assertEquals("权限申请失败", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(has("连接成功"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, CAMERA);
        // new int[2] is all zeros, which is PERMISSION_GRANTED, so re-delivering the result now
        // leads to a connection.
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[2]);
        await("连接成功，耗时");
    }

    @Test
    public void voiceTurnReachesDartThePlayerAndTheEngine() throws Exception {
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        start(true, toneAfter(300, 800));
        await("\"aiMsg\":\"AI: ");
        assertTrue(has("\"myMsg\":\"我: ") && has("🤔 我正在想") && has("🔊 我正在说，可随时打断"));
        // The listening message must appear a second time, after the reply has played.
        await("\"aiMsg\":\"🎤 你说，我正在听\"", 2);
        ShadowAudioTrack.removeAudioDataListener(listener);
        assertTrue(played.get() > 0);
        Object dialog = field(MultimodalConversation.class, "multiModalDialog").get(conversation());
        NativeConversation engine = (NativeConversation) field(dialog.getClass(), "convInstance").get(dialog);
        // The engine's ref_bytes parameter is positive once reply audio has played.
        assertTrue(Long.parseLong(engine.getParameter("ref_bytes")) > 0);
    }

    @Test
    public void speechOverTheReplyStopsThePlayerAndIsHeard() throws Exception {
        // The story reply is 12 characters repeated 5 times, 60 in all, and a second scripted turn
        // follows it.
        turns("讲个故事\t" + "从前有座山，山里有座庙。".repeat(5) + "\n停一下\t好的\n");
        byte[] first = toneAfter(300, 600);
        // The second tone starts 1 s after the first ends, so the user speaks while the story is
        // still playing.
        byte[] second = toneAfter(1000, 2000);
        byte[] pcm = new byte[first.length + second.length];
        System.arraycopy(first, 0, pcm, 0, first.length);
        System.arraycopy(second, 0, pcm, first.length, second.length);
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, data, format) -> played.addAndGet(data.length);
        Speaker speaker = new Speaker();
        ShadowAudioTrack.addAudioDataListener(counter);
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            start(true, pcm);
            await("AI: 好的");
        } finally {
            // The listeners are registered statically, so they are removed even when the wait
            // fails.
            ShadowAudioTrack.removeAudioDataListener(counter);
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
        assertTrue(has("我: 停一下"));
        // The story (60 characters, 3.6 s at 48 kHz) was cut when the user spoke over it.
        assertTrue(played.get() + " bytes", played.get() < 3600 * 96 / 2);
    }

    @Test
    public void toolCommandsInRepliesRun() throws Exception {
        turns("看看这是什么\t我来看看\t[{\"name\":\"visual_qa\"}]\n"
                + "打开灯\t好的\t[{\"name\":\"turn_on_light\"}]\n"
                + "退出\t再见\t[{\"name\":\"quit_videochat\"}]\n"
                + "你好\t你好呀\t[ ]\n");
        byte[] speech = toneAfter(300, 600);
        // Four 900 ms speech copies with a 4 s gap (4 × RATE × 2 bytes) between each, so the last
        // copy ends the buffer; each copy starts at i × (speech + gap).
        byte[] pcm = new byte[speech.length * 4 + 3 * 2 * Microphone.RATE * 4];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(speech, 0, pcm, i * (speech.length + 4 * Microphone.RATE * 2), speech.length);
        }
        start(true, pcm);
        // The tool list arrives as response2 and the reply header JSON as response1.
        await("\"response2\":\"[{\\\"name\\\":\\\"visual_qa\\\"}]\"");
        await("\"response1\":\"{\\\"header\\\"");
        await(() -> "开始拍照".equals(ShadowToast.getTextOfLatestToast()), "toast");
        await("AI: prompt without text, 1 image: url https://help-static-aliyun-doc.aliyuncs.com/");
        await("AI: 执行成功");
        await("AI: 你好呀");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second of looper time must not run the light command again, and the executing
        // flag must be cleared.
        assertEquals(1, count("AI: 执行成功"));
        assertFalse((Boolean) field(MultimodalConversation.class, "isExecutingCommand").get(conversation()));
    }

    @Test
    public void failuresReachDart() throws Exception {
        BaiLianEntrance entrance = BaiLianUtil.getInstance().baiLianEntrance;
        Field apiKey = field(BaiLianEntrance.class, "apiKey");
        Object key = apiKey.get(null);
        // apiKey is static and outlives this test, so it is restored in finally.
        apiKey.set(null, "");
        try {
            start(true, new byte[0]);
            await("错误: apikey is empty");
        } finally {
            apiKey.set(null, key);
        }
        invoke(UtilKeyBaiLianAndroid.bl_stop);
        try (MockWebServer server = new MockWebServer()) {
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            server.enqueue(new MockResponse().setBody("{\"success\":false,\"status_code\":401}"));
            Field url = field(BaiLianEntrance.class, "url");
            Object fixed = url.get(null);
            url.set(null, server.url("/auth").toString());
            // Switching off the WebSocket chain and pointing the static url at the mock server
            // makes the next start request RTC authorization there; the 401 reply must surface as
            // a connection failure.
            field(BaiLianEntrance.class, "isWs").set(entrance, false);
            try {
                invoke(UtilKeyBaiLianAndroid.bl_start);
                await("连接失败: ");
                assertTrue(has("401"));
            } finally {
                url.set(null, fixed);
            }
            assertEquals("/auth", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        }
    }

    @Test
    public void stopReleasesTheDialog() throws Exception {
        start(true, new byte[0]);
        await("🎤 你说，我正在听");
        MultimodalConversation conversation = conversation();
        Object dialog = field(MultimodalConversation.class, "multiModalDialog").get(conversation);
        NativeConversation engine = (NativeConversation) field(dialog.getClass(), "convInstance").get(dialog);
        Object recorder = field(MultimodalConversation.class, "audioRecorder").get(conversation);
        Object player = field(MultimodalConversation.class, "audioPlayer").get(conversation);
        assertTrue(invoke(UtilKeyBaiLianAndroid.bl_stop).contains("关闭成功"));
        // After stop, the recorder no longer records, the player has released its track, and the
        // engine handle is 0.
        assertFalse((Boolean) field(recorder.getClass(), "recording").get(recorder));
        assertNull(field(player.getClass(), "audioTrack").get(player));
        assertEquals(0L, field(NativeConversation.class, "handle").get(engine));
    }

    /** What the dialog service hears and answers, one turn a line (the README's turns file). */
    private static void turns(String lines) throws Exception {
        File turns = File.createTempFile("turns", ".txt");
        Files.writeString(turns.toPath(), lines);
        System.setProperty("conv.turns", turns.getPath());
    }

    /**
     * The microphone source is set before the activity is built, and the event handler is
     * installed before bl_start so early events are caught; "listen" is then sent as Dart's
     * EventChannel would send it.
     */
    private String start(boolean grant, byte[] pcm) {
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, CAMERA);
        }
        ShadowAudioRecord.setSource(new Microphone(pcm));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.setDartHandler(MainActivity.EVENT_CHANNEL, (event, reply) -> events.add(String.valueOf(event)));
        String reply = invoke(UtilKeyBaiLianAndroid.bl_start);
        dart.sendFromDart(MainActivity.EVENT_CHANNEL, new MethodCall("listen", null), null);
        return reply;
    }

    /**
     * Returns whatever reply has been delivered by the time sendFromDart returns, or an empty
     * string if none has.
     */
    private String invoke(String key) {
        HashMap<String, String> args = new HashMap<>();
        args.put("key", key);
        StringBuilder reply = new StringBuilder();
        dart.sendFromDart(UtilKeyBaiLianAndroid.bl_channel_bailian, new MethodCall(key, args), r -> reply.append(r));
        return reply.toString();
    }

    private MultimodalConversation conversation() {
        return BaiLianUtil.getInstance().baiLianEntrance.getMultimodalConversation();
    }

    private boolean has(String text) {
        return count(text) > 0;
    }

    private long count(String text) {
        return events.stream().filter(e -> e.contains(text)).count();
    }

    private void await(String text) {
        await(text, 1);
    }

    private void await(String text, int times) {
        await(() -> count(text) >= times, text);
    }

    /**
     * Fails after 30 s; each pass advances the main looper by 20 ms of virtual time and sleeps 20
     * ms of real time, so both posted tasks and background threads make progress.
     */
    private void await(BooleanSupplier done, String what) {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); ) {
            assertTrue("no " + what + " in " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
