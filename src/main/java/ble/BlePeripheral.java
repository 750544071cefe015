package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.dispatch.CallbackRunner;
import io.flutter.plugins.sharedpreferences.BlufiCallbackHandler;
import packet.ReceivedPacket;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The Blufi client's GATT link to one device. BleGattCallback (kind 0) keeps the fields below up
 * to date; notification frames are reassembled here.
 *
 * <p>A Blufi frame is: type (bits 0-1 the type, bits 2-7 the subtype), frame control, sequence,
 * data length, data, and a CRC-16 of sequence, length and data when the checksum bit is set. A
 * fragment's data starts with the little-endian length of what remains of the packet, this
 * fragment's data included.
 */
public final class BlePeripheral {
    static final int TYPE_DATA = 1;
    static final int SUBTYPE_CUSTOM_DATA = 0x13;
    static final int FRAME_CTRL_ENCRYPTED = 0x01;
    static final int FRAME_CTRL_CHECKSUM = 0x02;
    static final int FRAME_CTRL_FRAGMENT = 0x10;
    /** CallbackRunner's kind for custom data: any kind past 25 reaches its BLE branch. */
    static final int CUSTOM_DATA_KIND = 26;

    private final Context context;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** One entry per completed write on the write characteristic: whether it succeeded. */
    public final LinkedBlockingQueue<Boolean> writeResults = new LinkedBlockingQueue<>();
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    /** Optional; gets every GATT callback after this link has handled it. */
    public BluetoothGattCallback userCallback;
    /** Gets the prepared (or failed) service and characteristics once setup ends. */
    public BlufiCallbackHandler setupCallback;
    /** Carries the handler that custom data and errors are reported to. */
    public ConnectionHolder connection;
    public int connectionState;
    /** Payload bytes a write may carry: mtu - 4 after a successful MTU change, else -1. */
    public int maxPayloadLength = -1;
    /** Frame length used to split outgoing packets. */
    public int packetLength = 20;
    public int sendSequence;
    public ReceivedPacket receivingPacket;

    public BlePeripheral(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public void connect() {
        gatt = device.connectGatt(context, false, new BleGattCallback(this, 0), BluetoothDevice.TRANSPORT_LE);
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Adds one notification frame to packet. Returns a negative value for a bad frame, 0 when the
     * packet is complete, and otherwise the number of data bytes still to come.
     */
    public static int appendFragment(BlePeripheral peripheral, byte[] frame, ReceivedPacket packet) {
        if (frame.length < 4) {
            return -1;
        }
        int frameControl = frame[1] & 0xff;
        int dataLength = frame[3] & 0xff;
        boolean checksum = (frameControl & FRAME_CTRL_CHECKSUM) != 0;
        if (frame.length != 4 + dataLength + (checksum ? 2 : 0)) {
            return -1;
        }
        // No key is negotiated on this link, so encrypted data cannot be read.
        if ((frameControl & FRAME_CTRL_ENCRYPTED) != 0) {
            return -1;
        }
        if (checksum && crc16(frame, 2, 4 + dataLength) != ((frame[4 + dataLength] & 0xff) | (frame[5 + dataLength] & 0xff) << 8)) {
            return -1;
        }
        packet.type = frame[0] & 0x03;
        packet.subtype = (frame[0] & 0xff) >> 2;
        if ((frameControl & FRAME_CTRL_FRAGMENT) == 0) {
            packet.dataStream.write(frame, 4, dataLength);
            return 0;
        }
        int remaining = (frame[4] & 0xff) | (frame[5] & 0xff) << 8;
        int chunk = dataLength - 2;
        // A fragment must leave data for a later one.
        if (chunk < 0 || remaining <= chunk) {
            return -1;
        }
        packet.dataStream.write(frame, 6, chunk);
        return remaining - chunk;
    }

    /**
     * Acts on a complete packet: custom data goes to the handler on the main thread.
     */
    public static void handlePacket(BlePeripheral peripheral, ReceivedPacket packet) {
        if (packet.type == TYPE_DATA && packet.subtype == SUBTYPE_CUSTOM_DATA) {
            peripheral.mainHandler.post(new CallbackRunner(peripheral, CUSTOM_DATA_KIND, packet.dataStream.toByteArray()));
        }
    }

    /**
     * Reports an error code to the handler as a "receive_error_code" event.
     */
    public void notifyError(int code) {
        if (connection != null) {
            BleMethodHandler handler = connection.handler;
            handler.sendEvent(handler.buildEvent("receive_error_code", String.valueOf(code)));
        }
    }

    /**
     * The Blufi checksum: CRC-16/CCITT, most significant bit first, with the register inverted
     * before and after (the device's esp_crc16_be with 0).
     */
    static int crc16(byte[] bytes, int from, int to) {
        int crc = 0xffff;
        for (int i = from; i < to; i++) {
            crc ^= (bytes[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return ~crc & 0xffff;
    }
}
