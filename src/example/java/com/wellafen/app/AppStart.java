/*
 * Runs the app inside Robolectric from one test and plays both its surroundings, printing what
 * happens instead of asserting. A WAV file becomes 16 kHz microphone bytes, and fake microphone
 * and speaker objects are installed. Then either the SDK screen runs, or MainActivity is built and
 * the test acts as Dart over its BinaryMessenger. On the bridge path the order is fixed: install
 * an event printer, send bl_start, answer any permission request, subscribe to events, optionally
 * connect BLE, let the looper run for the audio's length plus a margin, then send bl_stop.
 */
package com.wellafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ble.GattUuids;

import ble.BleMethodHandler;

import com.calvito.MultimodalConversation;
import com.calvito.UtilKeyBaiLianAndroid;
import com.velriria.multimodal_dialog.Constant;
import com.velriria.multimodal_dialog.MultimodalConversationActivity;
import com.velriria.multimodal_dialog.data.MultimodalParams;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric and plays its surroundings: the Dart side (the channels) and
 * the device (the microphone, fed from a 16-bit PCM WAV file, and the speaker at its real pace).
 * Run it as the README says: -Dwav=FILE names the audio, -Ddeny=true denies the permissions,
 * -Dble=ADDRESS also connects the Blufi plugin to a device at that address, -Dscreen=true starts
 * the SDK's conversation screen (-Dapikey=KEY, empty for its error) instead of the Flutter bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        // With no -Dwav the samples are empty, so the microphone yields only silence and the run
        // lasts just the 4000 ms margin.
        byte[] pcm = readWav(System.getProperty("wav"));
        boolean deny = Boolean.getBoolean("deny");
        Application app = RuntimeEnvironment.getApplication();
        if (!deny) {
            // Permissions are granted on the application before the activity exists, so its checks
            // pass from the start; when denying, nothing is granted and the request is answered
            // below.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        }
        // Both fakes go in before any AudioRecord or AudioTrack is used, since recording may begin
        // as soon as bl_start arrives.
        ShadowAudioRecord.setSource(new Microphone(pcm));
        ShadowAudioTrack.addAudioDataListener(new Speaker());
        // The samples' playing time plus 4000 ms: 16 kHz 16-bit mono is 32 bytes per millisecond,
        // so 96000 bytes give 3000 + 4000 = 7000 ms.
        long runMs = pcm.length / (Microphone.RATE * 2 / 1000) + 4000;
        if (Boolean.getBoolean("screen")) {
            runScreen(app, runMs);
            return;
        }
        // setup() takes the activity through create, start and resume, so its engine and channel
        // handlers exist before anything is sent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor();
        dart.setDartHandler(MainActivity.EVENT_CHANNEL, (event, reply) -> System.out.println("Dart event: " + event));

        invoke(dart, UtilKeyBaiLianAndroid.bl_start);
        if (deny) {
            // This relies on bl_start having made the activity ask; the last request carries the
            // code and names it expects back.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            String[] asked = request.requestedPermissions;
            System.out.println("Permission request: " + String.join(", ", asked));
            int[] denied = new int[asked.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            // Every asked permission comes back denied under the request's own code.
            activity.onRequestPermissionsResult(request.requestCode, asked, denied);
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Plays Dart subscribing to the event channel, so events sent from here on reach the
        // printer installed above.
        dart.sendFromDart(MainActivity.EVENT_CHANNEL, new MethodCall("listen", null), null);
        if (System.getProperty("ble") != null) {
            connectDevice(dart, System.getProperty("ble"));
        }
        runLooper(runMs);
        // Stop comes after the whole run; the final idle runs what it posted to the main thread,
        // so its reply and events print.
        invoke(dart, UtilKeyBaiLianAndroid.bl_stop);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runLooper(long ms) throws InterruptedException {
        // Steps of 50 ms until at least ms has passed: 7010 ms takes 141 steps, 7050 ms.
        for (long waited = 0; waited < ms; waited += 50) {
            // Advancing the paused main looper and sleeping the same real time keeps main-thread
            // timers in step with the microphone and speaker, which sleep in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The SDK's own conversation screen instead of the Flutter bridge; prints what it shows. */
    private static void runScreen(Application app, long runMs) throws InterruptedException {
        MultimodalParams params = new MultimodalParams();
        params.setUrl("ws://127.0.0.1/inference");
        // Only the key can be changed from outside, through -Dapikey; the address and ids are
        // fixed.
        params.setApiKey(System.getProperty("apikey", "example-key"));
        params.setAppid("example-app");
        params.setWorkspaceId("example-workspace");
        params.setChainMode(Constant.ChainMode.WEBSOCKET);
        params.setDialogMode(Constant.DialogMode.DUPLEX);
        Intent intent = new Intent(app, MultimodalConversationActivity.class)
                .putExtra(MultimodalConversation.KEY_AUTH_PARAM, params);
        // The params reach the screen only as the intent extra under KEY_AUTH_PARAM.
        MultimodalConversationActivity screen = Robolectric.buildActivity(MultimodalConversationActivity.class, intent).setup().get();
        runLooper(runMs);
        // The reads below depend on the screen's layout order: three TextViews, then a ViewGroup
        // whose first child is the log; another order throws ClassCastException or prints the
        // wrong text.
        ViewGroup root = (ViewGroup) screen.findViewById(android.R.id.content);
        ViewGroup views = (ViewGroup) root.getChildAt(0);
        System.out.println("State: " + ((TextView) views.getChildAt(0)).getText());
        System.out.println("Speaking: " + ((TextView) views.getChildAt(1)).getText());
        System.out.println("Reply: " + ((TextView) views.getChildAt(2)).getText());
        System.out.println("Log:\n" + ((TextView) ((ViewGroup) views.getChildAt(3)).getChildAt(0)).getText());
        System.out.println("Finished: " + screen.isFinishing());
    }

    /**
     * The Blufi plugin: Dart connects to the device at {@code address}, which Robolectric plays
     * with the Blufi service, and the device then sends one custom-data frame.
     */
    private static void connectDevice(BinaryMessenger dart, String address) {
        // Printer and subscription come first, because the plugin drops events while nobody
        // listens.
        dart.setDartHandler(BleMethodHandler.EVENT_CHANNEL, (event, reply) -> System.out.println("Dart BLE event: " + event));
        dart.sendFromDart(BleMethodHandler.EVENT_CHANNEL, new MethodCall("listen", null), null);
        BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice(address);
        // One service holding a write characteristic and a notify characteristic; the notify one
        // carries the client config descriptor, without which setup counts as failed.
        BluetoothGattService service = new BluetoothGattService(GattUuids.genericServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(GattUuids.notifyCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(GattUuids.clientConfigDescriptorUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(GattUuids.writeCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        service.addCharacteristic(notify);
        // Runs when the plugin calls connectGatt: the service becomes discoverable and the
        // connection is reported at once.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(address);
        });
        dart.sendFromDart(BleMethodHandler.METHOD_CHANNEL, new MethodCall("connect", address),
                reply -> System.out.println("Dart reply to connect: " + reply));
        // Runs the connect call and the callbacks it posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The last GATT in the list is the one this connect opened.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        byte[] text = "hello from the device".getBytes(StandardCharsets.UTF_8);
        // A 4-byte header plus 21 text bytes makes 25; frame control and sequence stay 0, so
        // appendFragment sees no checksum, encryption or fragment, and the length matches 4 plus
        // the length byte.
        byte[] frame = new byte[4 + text.length];
        frame[0] = 0x4d; // custom data: data frame type 1, subtype 19
        frame[3] = (byte) text.length;
        System.arraycopy(text, 0, frame, 4, text.length);
        notify.setValue(frame);
        // The notification goes straight to the plugin's callback; the custom data is then posted
        // to the main thread, and the idle after it delivers it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The method name and the "key" argument are the same string, such as bl_start.
     */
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
        // Skips the 12-byte RIFF header to the first chunk, each chunk being an 8-byte id and size
        // followed by its body.
        in.position(12);
        while (in.remaining() >= 8) {
            int id = in.getInt();
            int size = in.getInt();
            if (id == 0x20746d66) { // "fmt "
                // Channels and rate are read at body offsets 2 and 4 without moving the position,
                // so the skip below still starts at the body; bits per sample are taken as 16.
                channels = in.getShort(in.position() + 2);
                rate = in.getInt(in.position() + 4);
            } else if (id == 0x61746164) { // "data"
                // A data chunk cut short by the file's end is read as far as it goes, and a
                // partial last frame is dropped.
                int frames = Math.min(size, in.remaining()) / (2 * channels);
                // Resampling by picking samples: 1 s at 44100 Hz is 44100 frames, giving 16000
                // out; the long keeps frames * 16000 from overflowing past about 134000 frames.
                int outFrames = (int) ((long) frames * Microphone.RATE / rate);
                ByteBuffer out = ByteBuffer.allocate(outFrames * 2).order(ByteOrder.LITTLE_ENDIAN);
                int start = in.position();
                for (int i = 0; i < outFrames; i++) {
                    // Output sample i is the first channel of source frame i * rate / 16000,
                    // rounded down: at 44100 Hz stereo, i = 1 reads frame 2 at byte 8.
                    out.putShort(in.getShort(start + (int) ((long) i * rate / Microphone.RATE) * 2 * channels));
                }
                return out.array();
            }
            // Skips the body plus the pad byte that follows an odd-sized chunk.
            in.position(in.position() + size + (size & 1));
        }
        // Reached when fewer than 8 bytes remain before any data chunk.
        throw new IllegalArgumentException("no data chunk in " + path);
    }
}
