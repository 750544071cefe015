/*
 * Drives BleMethodHandler the way Dart would, through a DartExecutor with its method and event
 * channels bound, while Robolectric's shadow GATT plays the remote device. Each event the handler
 * streams is captured as a JSON string in events, and each method reply goes into replies.
 * connect() offers a chosen service layout and reports the link as up, so tests can see which
 * setup step succeeds or fails. receive() feeds notification frames through the GATT callback.
 * Steps that post to the main looper are followed by idle() before any assertion reads events.
 */
package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import app.ble.GattUuids;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BlufiPluginTest {
    private static final String ADDRESS = "24:0A:C4:00:00:01";
    /**
     * Two frames that the handler must join into one custom-data message; the tests expect them to
     * produce "hello world".
     */
    private static final byte[] PART1 = hex("4d1601080b0068656c6c6f209e21");
    private static final byte[] PART2 = hex("4d060205776f726c64b00e");
    private final Context context = RuntimeEnvironment.getApplication();
    private final DartExecutor messenger = new DartExecutor();
    private final List<String> events = new ArrayList<>();
    private final List<Object> replies = new ArrayList<>();
    /**
     * Rebuilt in setUp, so each test starts with a fresh handler and no connection.
     */
    private BleMethodHandler ble;
    private BluetoothDevice device;
    /**
     * Reassigned by every service() call, so they always refer to the characteristics of the most
     * recently built service.
     */
    private BluetoothGattCharacteristic write;
    private BluetoothGattCharacteristic notify;

    @Before
    public void setUp() {
        ble = new BleMethodHandler(context);
        new MethodChannel(messenger, BleMethodHandler.METHOD_CHANNEL).setMethodCallHandler(ble);
        new EventChannel(messenger, BleMethodHandler.EVENT_CHANNEL).setStreamHandler(ble);
        // Events reach Dart as a list whose first element is the JSON string, and only that
        // element is recorded.
        messenger.setDartHandler(BleMethodHandler.EVENT_CHANNEL, (m, r) -> events.add((String) ((List<?>) m).get(0)));
        // Sending listen opens the stream; before it the handler has no sink to emit into.
        messenger.sendFromDart(BleMethodHandler.EVENT_CHANNEL, new MethodCall("listen", null), null);
        device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS);
    }

    private static byte[] hex(String s) {
        // The leading 01 keeps leading zero bytes that BigInteger would otherwise drop, and it is
        // sliced off again: "00ff" becomes 01 00 ff, then 00 ff.
        byte[] b = new BigInteger("01" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    private static String event(String key, String value) {
        // Values are inserted without escaping, so a caller expecting quotes must pass them
        // already escaped, as the custom-data test does.
        return "{\"key\":\"" + key + "\",\"value\":\"" + value + "\"}";
    }

    private static void idle() {
        // Runs the tasks queued on the main looper so posted events are recorded before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothGattService service(UUID uuid, boolean hasWrite, boolean hasDescriptor) {
        // hasWrite leaves out the write characteristic and hasDescriptor the client config
        // descriptor, which lets tests build each broken layout.
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write = new BluetoothGattCharacteristic(GattUuids.writeCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        notify = new BluetoothGattCharacteristic(GattUuids.notifyCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        if (hasDescriptor) {
            notify.addDescriptor(new BluetoothGattDescriptor(GattUuids.clientConfigDescriptorUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if (hasWrite) {
            s.addCharacteristic(write);
        }
        s.addCharacteristic(notify);
        return s;
    }

    /** Dart calls connect; the device offers service and answers the link. */
    private BluetoothGatt connect(BluetoothGattService service) {
        // The interceptor attaches the service when the GATT is opened, so discovery finds exactly
        // this layout.
        shadowOf(device).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(service));
        messenger.sendFromDart(BleMethodHandler.METHOD_CHANNEL, new MethodCall("connect", ADDRESS), replies::add);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each connect opens a new GATT, so the newest one belongs to this call.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Reporting the connection starts the handler's setup chain; idle() then lets its posted
        // events run.
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        return gatt;
    }

    private void receive(BluetoothGatt gatt, byte[]... frames) {
        for (byte[] frame : frames) {
            // A null frame is stored as a null value and delivered like any other.
            notify.setValue(frame);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
            idle();
        }
    }

    @Test
    public void connectPreparesTheLinkAndReportsEachStep() {
        BluetoothGattService full = service(GattUuids.genericServiceUuid, true, true);
        BluetoothGatt gatt = connect(full);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The method reply is the encoded envelope, a list holding true.
        assertEquals(Arrays.asList(Arrays.asList(true)), replies);
        assertEquals(Arrays.asList(event("peripheral_connect", "1"), event("discover_service", "1"),
                event("request_mtu", "1")), events);
        // Setup also raises the connection priority and writes the enable-notification value to
        // the descriptor.
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadow.getConnectionPriority());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadow.getLatestWrittenBytes());
        BlePeripheral peripheral = ble.connection.client;
        assertEquals(508, peripheral.maxPayloadLength);
        assertEquals(notify, peripheral.notifyCharacteristic);

        events.clear();
        BluetoothGattCallback setup = shadow.getGattCallback();
        // With the shadow's callback cleared, repeating the discovery step reports the MTU step
        // twice, first as 1 and then as 0.
        shadow.setGattCallback(null);
        peripheral.setupCallback.onServicesDiscovered(gatt, full, write, notify);
        idle();
        assertEquals(Arrays.asList(event("discover_service", "1"), event("request_mtu", "1"),
                event("request_mtu", "0")), events);
        events.clear();
        // A descriptor write with status 133 is a failure: the notification step reports 0 and the
        // link is dropped.
        setup.onDescriptorWrite(gatt, notify.getDescriptor(GattUuids.clientConfigDescriptorUuid), 133);
        idle();
        assertEquals(Arrays.asList(event("get_notification_characteristic", "0")), events);
        assertFalse(shadow.isConnected());

        // Each layout breaks one setup step: an unknown service UUID, a missing write
        // characteristic and a missing descriptor, matched by index with keys.
        BluetoothGattService[] broken = {service(UUID.randomUUID(), true, true),
                service(GattUuids.genericServiceUuid, false, true), service(GattUuids.genericServiceUuid, true, false)};
        String[] keys = {"discover_service", "get_write_characteristic", "get_notification_characteristic"};
        for (int i = 0; i < keys.length; i++) {
            events.clear();
            gatt = connect(broken[i]);
            assertFalse(shadowOf(gatt).isConnected());
            // Each failure reports the connection as up, then down, then names the failed step
            // with 0.
            assertEquals(Arrays.asList(event("peripheral_connect", "1"), event("peripheral_connect", "0"),
                    event(keys[i], "0")), events);
        }
    }

    @Test
    public void customDataFramesReachFlutterAndBadFramesReportErrors() {
        BluetoothGatt gatt = connect(service(GattUuids.genericServiceUuid, true, true));
        events.clear();
        // The quotes in this text come back escaped in the event's JSON value.
        byte[] text = "say \"hi\"".getBytes();
        // A single hand-built frame: four leading bytes, with byte 2 left at 0 and byte 3 holding
        // the text length of 8, followed by the text.
        byte[] whole = new byte[4 + text.length];
        whole[0] = 0x4d;
        whole[1] = 0x04;
        whole[3] = (byte) text.length;
        System.arraycopy(text, 0, whole, 4, text.length);
        byte[] badChecksum = PART2.clone();
        // Flipping the lowest bit of the last byte makes the frame fail its check.
        badChecksum[badChecksum.length - 1] ^= 1;
        String error = event("receive_error_code", "-1000");

        receive(gatt, whole, PART1, PART2);
        assertEquals(Arrays.asList(event("receive_device_custom_data", "say \\\"hi\\\""),
                event("receive_device_custom_data", "hello world")), events);
        events.clear();
        // Both bad frames report -1000, yet the buffered PART1 survives them and the good PART2
        // still completes "hello world".
        receive(gatt, PART1, badChecksum, new byte[]{0x4d, 0x04, 0}, PART2);
        assertEquals(Arrays.asList(error, error, event("receive_device_custom_data", "hello world")), events);
        events.clear();
        // A null frame reports an error and discards the buffered PART1, so PART2 alone yields
        // "world".
        receive(gatt, PART1, null, PART2);
        assertEquals(Arrays.asList(error, event("receive_device_custom_data", "world")), events);
    }

    @Test
    public void pluginGattCallbackReportsLinkEvents() {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The plugin callback is attached to a bare shadow GATT, so each callback can be driven by
        // hand.
        BleGattCallback callback = new BleGattCallback(ble, 1);
        shadow.setGattCallback(callback);
        shadow.notifyConnection(ADDRESS);
        shadow.notifyDisconnection(ADDRESS);
        // A disconnection closes the GATT.
        assertTrue(shadow.isClosed());
        callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_CONNECTED);
        shadow.notifyConnection(ADDRESS);
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        callback.onServicesDiscovered(gatt, 129);
        idle();
        assertEquals(Arrays.asList(event("peripheral_connect", "1"), event("peripheral_connect", "0"),
                event("peripheral_disconnect", "1"), event("peripheral_connect", "1"),
                event("peripheral_connect", "0"), event("discover_services", "1")), events);

        // onMtuChanged writes into the current connection's client, so one is installed first.
        ble.connection = new ConnectionHolder(ble, new BlePeripheral(context, device));
        for (int status : new int[]{0, 1}) {
            ble.connection.client.packetLength = 244;
            // Whether the status is 0 or 1, an MTU of 247 leaves packetLength at 20, down from the
            // preset 244.
            callback.onMtuChanged(gatt, 247, status);
            assertEquals(20, ble.connection.client.packetLength);
        }

        shadow.notifyConnection(ADDRESS);
        // A successful write leaves the link up; a write with status 133 disconnects it.
        callback.onCharacteristicWrite(gatt, null, BluetoothGatt.GATT_SUCCESS);
        assertTrue(shadow.isConnected());
        callback.onCharacteristicWrite(gatt, null, 133);
        assertFalse(shadow.isConnected());
    }
}
