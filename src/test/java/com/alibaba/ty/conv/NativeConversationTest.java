/*
 * Runs NativeConversation through whole dialogue turns. Its callback records state and connection
 * names and event types in seen, keeps each event, and counts received PCM bytes and sent frames.
 * take() returns what was seen since the last check, so each step asserts only its own sequence.
 * The second test checks the numeric codes returned when there is no handle, no connection or a
 * wrong state. It also checks how interrupts and terminating events end a session.
 */
package com.alibaba.ty.conv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.ty.conv.ConvConstants.ConvAppAction;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeConversationTest {
    /**
     * The API key goes into %s, and an empty key makes the connection fail; downstream audio is
     * requested at 48000 Hz.
     */
    private static final String PARAMS = "{\"apikey\":\"%s\",\"chain_mode\":\"ws\",\"mode\":\"duplex\","
            + "\"downstream\":{\"sample_rate\":48000}}";
    private final List<String> seen = new ArrayList<>();
    private final List<ConvEvent> events = new ArrayList<>();
    /**
     * Running totals across the whole test, read after a turn to check audio length and framing.
     */
    private int pcmBytes;
    private int framesSent;

    private final INativeConvCallback callback = new INativeConvCallback() {
        public void onConvStateChangedCallback(int state) {
            seen.add(ConvConstants.DialogState.fromInt(state).name());
        }
        public void onConvSoundLevelCallback(int channelCount, float decibel) {
        }
        public void onConvEventCallback(ConvEvent event) {
            seen.add(event.getEventType().name());
            events.add(event);
        }
        public void onConvEventTrackCallback(int level, String message) {
        }
        public int onConvDataReceivedCallback(byte[] data) {
            pcmBytes += data.length;
            return 0;
        }
        public int onConvDataSendCallback(byte[] data, int outputDuration, int soundLevel, int speechDuration) {
            framesSent++;
            return 0;
        }
        public void onConvRequestCallback(ConvEvent request) {
        }
        public void onConvConnectionChangedCallback(int state) {
            seen.add(ConvConstants.ConnectionState.fromInt(state).name());
        }
        public void onConvNetworkEventCallback(ConvEvent event, int a, int b) {
        }
    };

    /** 16 kHz mono PCM: a 300 Hz tone, or silence when amplitude is 0. */
    private static byte[] pcm(int ms, int amplitude) {
        // 16-bit samples at 16000 per second take 32 bytes per ms, so 800 ms is 25600 bytes; each
        // sample is stored low byte first.
        byte[] b = new byte[ms * 32];
        for (int i = 0; i < b.length / 2; i++) {
            short x = (short) (amplitude * Math.sin(2 * Math.PI * 300 * i / 16000.0));
            b[2 * i] = (byte) x;
            b[2 * i + 1] = (byte) (x >> 8);
        }
        return b;
    }

    private List<String> take() {
        // Copies the list before clearing it, so the returned list does not change under later
        // callbacks.
        List<String> copy = new ArrayList<>(seen);
        seen.clear();
        return copy;
    }

    private static String text(ConvEvent e) throws Exception {
        // Pulls the payload.output.text field out of an event's JSON response.
        return new JSONObject(e.getResponse()).getJSONObject("payload").getJSONObject("output").getString("text");
    }

    private NativeConversation connected() {
        NativeConversation conv = new NativeConversation();
        assertEquals(0, conv.createConversation(callback));
        assertEquals(0, conv.connect(String.format(PARAMS, "key")));
        return conv;
    }

    private void speakTurn(NativeConversation conv) {
        byte[] speech = pcm(800, 6000);
        // 800 ms of tone followed by 800 ms of silence, after which the turn's events appear.
        assertEquals(0, conv.sendAudioData(speech, speech.length));
        byte[] silence = pcm(800, 0);
        assertEquals(0, conv.sendAudioData(silence, silence.length));
    }

    @Test
    public void turnRunsFromSpeechToSynthesizedReply() throws Exception {
        NativeConversation conv = connected();
        assertEquals(Arrays.asList("DIALOG_CONNECTED", "EVENT_CONVERSATION_CONNECTED",
                "EVENT_CONVERSATION_STARTED", "DIALOG_LISTENING"), take());
        speakTurn(conv);
        assertEquals(Arrays.asList("EVENT_SENTENCE_BEGIN", "EVENT_HUMAN_SPEAKING_DETAIL", "EVENT_SENTENCE_END",
                "DIALOG_THINKING", "EVENT_DATA_OUTPUT_STARTED", "DIALOG_RESPONDING", "EVENT_RESPONDING_DETAIL",
                "EVENT_DATA_OUTPUT_COMPLETED"), take());
        // 1600 ms of audio went in and 80 frames were reported sent, one per 20 ms.
        assertEquals(80, framesSent);
        // events also holds the connected and started events that take() already removed from
        // seen, so index 3 is the human speaking detail and 6 the responding detail.
        String heard = text(events.get(3));
        String reply = text(events.get(6));
        assertTrue(heard, heard.contains("800 ms"));
        assertTrue(reply, reply.contains(heard));
        // The expected PCM is 60 * 96 bytes per reply character: a 10-character reply gives 57600
        // bytes.
        assertEquals(reply.length() * 60 * 96, pcmBytes);
        // The completed event's payload is itself a JSON string, so it is parsed a second time to
        // find audio_ms.
        assertTrue(new JSONObject(new JSONObject(events.get(7).getResponse()).getString("payload")).has("audio_ms"));
        // The connected event and the end of the turn share one dialog id.
        assertEquals(events.get(0).getDialogId(), events.get(7).getDialogId());
        // The state stays at responding until the app reports that playback stopped.
        assertEquals(ConvConstants.DialogState.DIALOG_RESPONDING.getCode(),
                conv.getState(ConvConstants.ConvStateType.DIALOG_STATE));

        assertEquals(0, conv.setAction(ConvAppAction.PLAYER_STOPPED));
        assertEquals(Arrays.asList("DIALOG_LISTENING"), take());
        assertEquals(0, conv.disconnect());
        assertEquals(Arrays.asList("DIALOG_IDLE", "DIALOG_DISCONNECTED"), take());
        assertEquals(0, conv.destroyConversation());
    }

    @Test
    public void rulesOfHandleStopAndInterrupt() throws Exception {
        NativeConversation none = new NativeConversation();
        // Before createConversation every call returns 57.
        assertEquals(57, none.connect(String.format(PARAMS, "key")));
        assertEquals(57, none.sendAudioData(new byte[2], 2));
        assertEquals(57, none.setAction(ConvAppAction.PLAYER_STOPPED));
        // Creating with a null callback returns 0, but the later calls still return 57.
        assertEquals(0, none.createConversation(null));
        assertEquals(57, none.connect(String.format(PARAMS, "key")));
        assertEquals(57, none.interrupt());
        assertEquals(57, none.destroyConversation());

        NativeConversation conv = connected();
        speakTurn(conv);
        take();
        // The first interrupt during a reply is accepted and returns to listening; a second one is
        // denied with a nonzero code.
        assertEquals(0, conv.interrupt());
        assertEquals(Arrays.asList("EVENT_INTERRUPT_ACCEPTED", "DIALOG_LISTENING"), take());
        assertTrue(conv.interrupt() != 0);
        assertEquals(Arrays.asList("EVENT_INTERRUPT_DENIED"), take());

        assertEquals(0, conv.disconnect());
        // After disconnect the action is refused with 55, and it is accepted again once
        // reconnected.
        assertEquals(55, conv.setAction(ConvAppAction.PLAYER_STOPPED));
        assertEquals(0, conv.connect(String.format(PARAMS, "key")));
        assertEquals(0, conv.setAction(ConvAppAction.PLAYER_STOPPED));
        take();
        // Connecting with an empty key fails with a terminating event, after which actions return
        // 55.
        conv.connect(String.format(PARAMS, ""));
        assertEquals(Arrays.asList("EVENT_CONVERSATION_FAILED"), take());
        assertTrue(events.get(events.size() - 1).getTerminate());
        assertEquals(55, conv.setAction(ConvAppAction.PLAYER_STOPPED));
        assertEquals(0, conv.connect(String.format(PARAMS, "key")));
        // Injects a completed-conversation event through the private handler by reflection,
        // showing that it also ends the session for setAction.
        Method event = NativeConversation.class.getDeclaredMethod("onConvEventCallback_", ConvEvent.class);
        event.setAccessible(true);
        event.invoke(conv, new ConvEvent(false, ConvConstants.ConvEventType.EVENT_CONVERSATION_COMPLETED.getCode(), 0, "", "", "", ""));
        assertEquals(55, conv.setAction(ConvAppAction.PLAYER_STOPPED));
        assertEquals(0, conv.destroyConversation());
    }
}
