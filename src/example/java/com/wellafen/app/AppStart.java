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
        long runMs = pcm.length / (Microphone.RATE * 2 / 1000) + 4000;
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
        int rate = Microphone.RATE;
        in.position(12);
        while (in.remaining() >= 8) {
            int id = in.getInt();
            int size = in.getInt();
            if (id == 0x20746d66) { // "fmt "
                channels = in.getShort(in.position() + 2);
                rate = in.getInt(in.position() + 4);
            } else if (id == 0x61746164) { // "data"
                int frames = Math.min(size, in.remaining()) / (2 * channels);
                int outFrames = (int) ((long) frames * Microphone.RATE / rate);
                ByteBuffer out = ByteBuffer.allocate(outFrames * 2).order(ByteOrder.LITTLE_ENDIAN);
                int start = in.position();
                for (int i = 0; i < outFrames; i++) {
                    out.putShort(in.getShort(start + (int) ((long) i * rate / Microphone.RATE) * 2 * channels));
                }
                return out.array();
            }
            in.position(in.position() + size + (size & 1));
        }
        throw new IllegalArgumentException("no data chunk in " + path);
    }
}
