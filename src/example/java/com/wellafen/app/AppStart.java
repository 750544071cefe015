package com.wellafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.calvito.UtilKeyBaiLianAndroid;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric and plays its surroundings: the Dart side (the channels) and
 * the device (the microphone, fed from a 16-bit PCM WAV file). Run it as the README says:
 * -Dwav=FILE names the audio, -Ddeny=true denies the permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final int RATE = 16000;

    @Test
    public void run() throws Exception {
        byte[] pcm = readWav(System.getProperty("wav"));
        boolean deny = Boolean.getBoolean("deny");
        Application app = RuntimeEnvironment.getApplication();
        if (!deny) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        }
        ShadowAudioRecord.setSource(new Microphone(pcm));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor();
        dart.setDartHandler(MainActivity.EVENT_CHANNEL, (event, reply) -> System.out.println("Dart event: " + event));

        invoke(dart, UtilKeyBaiLianAndroid.bl_start);
        if (deny) {
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            System.out.println("Permission request: " + String.join(", ", asked));
            int[] denied = new int[asked.length];
            java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(100, asked, denied);
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        dart.sendFromDart(MainActivity.EVENT_CHANNEL, new MethodCall("listen", null), null);
        long runMs = pcm.length / (RATE * 2 / 1000) + 4000;
        for (long waited = 0; waited < runMs; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        invoke(dart, UtilKeyBaiLianAndroid.bl_stop);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void invoke(BinaryMessenger dart, String key) {
        HashMap<String, String> args = new HashMap<>();
        args.put("key", key);
        dart.sendFromDart(UtilKeyBaiLianAndroid.bl_channel_bailian, new MethodCall(key, args),
                reply -> System.out.println("Dart reply to " + key + ": " + reply));
    }

    /** The samples of a 16-bit PCM WAV file as 16 kHz mono little-endian bytes. */
    private static byte[] readWav(String path) throws Exception {
        if (path == null) {
            return new byte[0];
        }
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1;
        int rate = RATE;
        in.position(12);
        while (in.remaining() >= 8) {
            int id = in.getInt();
            int size = in.getInt();
            if (id == 0x20746d66) { // "fmt "
                channels = in.getShort(in.position() + 2);
                rate = in.getInt(in.position() + 4);
            } else if (id == 0x61746164) { // "data"
                int frames = Math.min(size, in.remaining()) / (2 * channels);
                int outFrames = (int) ((long) frames * RATE / rate);
                ByteBuffer out = ByteBuffer.allocate(outFrames * 2).order(ByteOrder.LITTLE_ENDIAN);
                int start = in.position();
                for (int i = 0; i < outFrames; i++) {
                    out.putShort(in.getShort(start + (int) ((long) i * rate / RATE) * 2 * channels));
                }
                return out.array();
            }
            in.position(in.position() + size + (size & 1));
        }
        throw new IllegalArgumentException("no data chunk in " + path);
    }

    /** The device's microphone: the file's samples at their real pace, then silence. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final byte[] pcm;
        private int position;

        Microphone(byte[] pcm) {
            this.pcm = pcm;
        }

        @Override
        public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
            ByteBuffer target = ByteBuffer.wrap(audioData, offset, size);
            return readInDirectBuffer(target, size, blocking);
        }

        @Override
        public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
            ByteBuffer bytes = ByteBuffer.allocate(size * 2);
            readInDirectBuffer(bytes, size * 2, blocking);
            bytes.flip();
            bytes.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audioData, offset, size);
            return size;
        }

        @Override
        public synchronized int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            int n = Math.max(0, Math.min(size, pcm.length - position));
            buffer.put(pcm, position, n);
            position += n;
            for (int i = n; i < size; i++) {
                buffer.put((byte) 0);
            }
            try {
                Thread.sleep(size / (RATE * 2 / 1000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }
}
