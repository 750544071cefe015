package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

/**
 * Hands the result of GATT setup to the peripheral's setup callback on the main thread. Mode 1 is
 * a prepared link; mode 0 a failure, where the first missing piece is passed as null.
 */
public final class DeferredGattCallback extends SafeRunnable {
    private final BleGattCallback gattCallback;
    private final BluetoothGatt gatt;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic writeCharacteristic;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final int mode;

    public DeferredGattCallback(BleGattCallback gattCallback, BluetoothGatt gatt, BluetoothGattService service,
            BluetoothGattCharacteristic writeCharacteristic, BluetoothGattCharacteristic notifyCharacteristic, int mode) {
        this.gattCallback = gattCallback;
        this.gatt = gatt;
        this.service = service;
        this.writeCharacteristic = writeCharacteristic;
        this.notifyCharacteristic = notifyCharacteristic;
        this.mode = mode;
    }

    @Override
    public void doWork() {
        // A failure with service and write characteristic present lies with the notify
        // characteristic: it is missing or has no client config descriptor.
        BluetoothGattCharacteristic notify = mode == 0 && service != null && writeCharacteristic != null
                ? null : notifyCharacteristic;
        ((BlePeripheral) gattCallback.owner).setupCallback.onServicesDiscovered(gatt, service, writeCharacteristic, notify);
    }
}
