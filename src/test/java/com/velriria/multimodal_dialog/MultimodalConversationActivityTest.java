/*
 * Launches MultimodalConversationActivity with WebSocket, duplex parameters passed in its intent
 * and a tone as microphone input, then reads the on-screen text views to follow one turn, the
 * ending after 10 s without speech, and an empty-key refusal that shows a toast and finishes the
 * screen.
 */
package com.velriria.multimodal_dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calvito.MultimodalConversation;
import com.wellafen.app.Microphone;
import com.wellafen.app.VoiceDialogTest;
import com.velriria.multimodal_dialog.data.MultimodalParams;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultimodalConversationActivityTest {
    /** 0.8 s of a 440 Hz tone at 16 kHz, then silence. */
    private static final int SPEECH_MS = 800;

    @After
    public void tearDown() {
        // The audio source is set per test, so it is cleared here so that no later test records
        // this one's PCM.
        ShadowAudioRecord.clearSource();
    }

    /**
     * RECORD_AUDIO is granted before the activity is built so it can record; setup() runs the
     * activity through create, start and resume.
     */
    private static ActivityController<MultimodalConversationActivity> start(String apiKey) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MultimodalParams p = new MultimodalParams();
        p.setChainMode(Constant.ChainMode.WEBSOCKET);
        p.setDialogMode(Constant.DialogMode.DUPLEX);
        p.setApiKey(apiKey);
        p.setUrl("ws://127.0.0.1:9/");
        p.setWorkspaceId("ws");
        p.setAppid("app");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultimodalConversationActivity.class)
                .putExtra(MultimodalConversation.KEY_AUTH_PARAM, p);
        return Robolectric.buildActivity(MultimodalConversationActivity.class, intent).setup();
    }

    /**
     * Waits up to 20 s, idling the main looper and sleeping 20 ms per pass, and returns the last
     * result instead of failing so the caller can attach the log to its assertion.
     */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void screenRunsATurnShowsErrorsAndFinishesWhenTheDialogEnds() throws Exception {
        // Tone from the first sample, with no leading silence.
        ShadowAudioRecord.setSource(new Microphone(VoiceDialogTest.toneAfter(0, SPEECH_MS)));
        ActivityController<MultimodalConversationActivity> ok = start("key");
        MultimodalConversationActivity a = ok.get();
        assertTrue(text(a.tvLogs), waitFor(() -> text(a.tvResponding).startsWith("AI: I heard turn 1")));
        assertTrue(text(a.tvSpeaking), text(a.tvSpeaking).startsWith("我: turn 1, "));
        String log = text(a.tvLogs);
        for (String s : new String[] {"已连接", "对话准备完成", "你说，我正在听", "我正在想", "我正在说，可随时打断"}) {
            assertTrue(log, log.contains(s));
        }
        // The reply played, the dialog listens again; 10 s without speech end it.
        assertTrue(waitFor(() -> text(a.tvLogs).endsWith("你说，我正在听")));
        assertFalse(a.isFinishing());
        // Advancing the looper clock by 11 s passes the 10 s speech timeout reported in the log,
        // which ends the dialog and finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(waitFor(a::isFinishing));
        assertTrue(text(a.tvLogs), text(a.tvLogs).contains("语音输入超时: 10000ms\n对话已结束"));
        ok.destroy();

        // With an empty key the activity reports the error by toast and in its log, then finishes.
        ActivityController<MultimodalConversationActivity> refused = start("");
        MultimodalConversationActivity b = refused.get();
        assertTrue(waitFor(b::isFinishing));
        assertEquals("错误: apikey is empty", ShadowToast.getTextOfLatestToast());
        assertTrue(text(b.tvLogs).contains("错误: apikey is empty"));
        refused.destroy();
    }
}
