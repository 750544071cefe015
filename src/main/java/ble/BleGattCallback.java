/*
 * Routes Android GATT events to one of two owners, chosen by kind. With kind 0 the owner is a
 * BlePeripheral; with any other value it is a BleMethodHandler, so a mismatched pair fails with
 * ClassCastException on the first event. For a BlePeripheral the callback keeps the connection
 * state, characteristics, payload length and reassembly buffer current, drives notification setup
 * from connect through service discovery to the descriptor write, and then forwards each event to
 * the peripheral's userCallback when one is set. For a BleMethodHandler it logs, reports connect
 * and discovery outcomes through sendEvent, disconnects or closes on failures, and sets the client
 * packet length. Events that neither owner handles fall through to the base class.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import app.ble.GattUuids;
import packet.ReceivedPacket;

import java.io.ByteArrayOutputStream;

public final class BleGattCallback extends BluetoothGattCallback {
    /**
     * Selects the branch in every override: 0 for a BlePeripheral owner, anything else for a
     * BleMethodHandler owner.
     */
    public final int kind;
    /**
     * Cast on each event to the type that kind implies; the same object receives every state
     * update for the life of this callback.
     */
    public final Object owner;

    public BleGattCallback(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * For kind 0, stores the write and notify characteristics of the generic service and starts
     * notification setup when a setupCallback is present. The userCallback is told before the
     * descriptor write is issued, so it sees discovery ahead of setup completion.
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        BluetoothGattService service;
        BluetoothGattCharacteristic writeCharacteristic;
        BluetoothGattCharacteristic notifyCharacteristic;
        BluetoothGattDescriptor descriptor;
        switch (this.kind) {
            case 0:
                // Cleared first so that a failed discovery or a missing service reaches the setup
                // check below with nulls and is posted as mode 0.
                service = null;
                writeCharacteristic = null;
                notifyCharacteristic = null;
                // On failure the owner's stored characteristics are left as they were.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    service = bluetoothGatt.getService(GattUuids.genericServiceUuid);
                    if (service != null) {
                        writeCharacteristic = service.getCharacteristic(GattUuids.writeCharacteristicUuid);
                        notifyCharacteristic = service.getCharacteristic(GattUuids.notifyCharacteristicUuid);
                        if (notifyCharacteristic != null) {
                            // This only enables local delivery of notifications; the peripheral
                            // starts sending them after the client config descriptor write below.
                            bluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true);
                        }
                    }
                    // Stored even when the service is missing, so characteristics from an earlier
                    // discovery are replaced with null rather than kept.
                    BlePeripheral blePeripheral = (BlePeripheral) this.owner;
                    blePeripheral.writeCharacteristic = writeCharacteristic;
                    blePeripheral.notifyCharacteristic = notifyCharacteristic;
                }
                if (((BlePeripheral) this.owner).userCallback != null) {
                    ((BlePeripheral) this.owner).userCallback.onServicesDiscovered(bluetoothGatt, status);
                }
                if (((BlePeripheral) this.owner).setupCallback != null) {
                    // Without a notify characteristic there is no descriptor to write, so any
                    // missing piece ends setup at once with mode 0, carrying whatever was found.
                    descriptor = notifyCharacteristic != null ? notifyCharacteristic.getDescriptor(GattUuids.clientConfigDescriptorUuid) : null;
                    if (service == null || writeCharacteristic == null || notifyCharacteristic == null || descriptor == null) {
                        ((BlePeripheral) this.owner).mainHandler.post(new DeferredGattCallback(this, bluetoothGatt, service, writeCharacteristic, notifyCharacteristic, 0));
                        return;
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // Setup continues in onDescriptorWrite, which posts mode 1 once this write
                        // succeeds.
                        bluetoothGatt.writeDescriptor(descriptor);
                        return;
                    }
                }
                return;
            default:
                BleMethodHandler bleMethodHandler = (BleMethodHandler) this.owner;
                bleMethodHandler.blufiLog.i();
                // Only failure is acted on here: the link is dropped and a discover_services event
                // with "1" is sent, while success needs nothing more.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    bluetoothGatt.disconnect();
                    bleMethodHandler.sendEvent(bleMethodHandler.buildEvent("discover_services", "1"));
                    return;
                }
                return;
        }
    }

    /**
     * For kind 0, records the outcome of each write to the stored write characteristic in
     * writeResults (true for GATT_SUCCESS) before forwarding; writes to other characteristics are
     * only forwarded.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        switch (this.kind) {
            case 0:
                // equals is called on the reported characteristic, so a null stored write
                // characteristic simply fails the match and nothing is recorded.
                if (bluetoothGattCharacteristic.equals(((BlePeripheral) this.owner).writeCharacteristic)) {
                    ((BlePeripheral) this.owner).writeResults.add(status == BluetoothGatt.GATT_SUCCESS);
                }
                if (((BlePeripheral) this.owner).userCallback != null) {
                    ((BlePeripheral) this.owner).userCallback.onCharacteristicWrite(bluetoothGatt, bluetoothGattCharacteristic, status);
                    return;
                }
                return;
            default:
                // Any failed write drops the connection for the other owner kind.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    bluetoothGatt.disconnect();
                    return;
                }
                return;
        }
    }

    /**
     * For kind 0, resets per-connection state on every change and starts discovery after a
     * successful connect. Other kinds log, close the Gatt on disconnect or failure, and report
     * through sendEvent.
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        switch (this.kind) {
            case 0:
                final BlePeripheral blePeripheral = (BlePeripheral) this.owner;
                blePeripheral.connectionState = newState;
                // The payload length is unknown until onMtuChanged succeeds on the new link, so -1
                // is set on every state change.
                blePeripheral.maxPayloadLength = -1;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // A fresh connection restarts the send sequence and drops any
                        // half-received packet, so fragments from the old link cannot mix with new
                        // ones.
                        blePeripheral.sendSequence = 0;
                        blePeripheral.receivingPacket = null;
                        // High connection priority is requested before service discovery starts.
                        bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        bluetoothGatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        blePeripheral.notifyCharacteristic = null;
                        blePeripheral.writeCharacteristic = null;
                        blePeripheral.receivingPacket = null;
                    }
                } else {
                    // A non-zero status is treated as a disconnect whatever newState says, so
                    // connectionState is forced to STATE_DISCONNECTED.
                    blePeripheral.notifyCharacteristic = null;
                    blePeripheral.writeCharacteristic = null;
                    blePeripheral.receivingPacket = null;
                    blePeripheral.connectionState = BluetoothProfile.STATE_DISCONNECTED;
                }
                if (((BlePeripheral) this.owner).userCallback != null) {
                    ((BlePeripheral) this.owner).userCallback.onConnectionStateChange(bluetoothGatt, status, newState);
                    return;
                }
                return;
            default:
                bluetoothGatt.getDevice().getAddress();
                final BleMethodHandler bleMethodHandler = (BleMethodHandler) this.owner;
                bleMethodHandler.blufiLog.i();
                // With GATT_SUCCESS, disconnected closes the Gatt and sends peripheral_connect
                // "0", connected sends peripheral_connect "1", and connecting or disconnecting
                // states send nothing.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        bluetoothGatt.close();
                        bleMethodHandler.sendEvent(bleMethodHandler.buildEvent("peripheral_connect", "0"));
                        return;
                    } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                        bleMethodHandler.sendEvent(bleMethodHandler.buildEvent("peripheral_connect", "1"));
                        return;
                    } else {
                        return;
                    }
                }
                // Any non-zero status closes the Gatt and sends peripheral_disconnect "1" whatever
                // newState is; once closed, the Gatt object must not be used again.
                bluetoothGatt.close();
                bleMethodHandler.sendEvent(bleMethodHandler.buildEvent("peripheral_disconnect", "1"));
                return;
        }
    }

    /**
     * For kind 0, a successful MTU change sets maxPayloadLength to four less than the MTU, for
     * example 185 gives 181; a failed change leaves the -1 set at connection time.
     */
    @Override
    public final void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status) {
        switch (this.kind) {
            case 0:
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ((BlePeripheral) this.owner).maxPayloadLength = mtu - 4;
                }
                if (((BlePeripheral) this.owner).userCallback != null) {
                    ((BlePeripheral) this.owner).userCallback.onMtuChanged(bluetoothGatt, mtu, status);
                    return;
                }
                return;
            default:
                final BleMethodHandler bleMethodHandler = (BleMethodHandler) this.owner;
                bleMethodHandler.blufiLog.i();
                // Both branches set the client packet length to 20, so for this owner kind the
                // outcome does not depend on the reported MTU or status; nothing is set while no
                // connection is held.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ConnectionHolder connectionHolder = bleMethodHandler.connection;
                    if (connectionHolder != null) {
                        connectionHolder.client.packetLength = 20;
                        return;
                    }
                    return;
                }
                ConnectionHolder connectionHolder = bleMethodHandler.connection;
                if (connectionHolder != null) {
                    connectionHolder.client.packetLength = 20;
                    return;
                }
                return;
        }
    }

    /**
     * For kind 0, continues setup from onServicesDiscovered by posting a DeferredGattCallback with
     * the service, the stored write characteristic and the notify characteristic, then forwards
     * every descriptor write to the userCallback.
     */
    @Override
    public final void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        BluetoothGattService service;
        BluetoothGattCharacteristic notifyCharacteristic;
        BluetoothGattCharacteristic writeCharacteristic;
        switch (this.kind) {
            case 0:
                // Only the client config descriptor of the notify characteristic advances setup.
                // A failed write is posted as mode 0, which reports the notify characteristic.
                if (bluetoothGattDescriptor.getUuid().equals(GattUuids.clientConfigDescriptorUuid) && bluetoothGattDescriptor.getCharacteristic().getUuid().equals(GattUuids.notifyCharacteristicUuid)) {
                    // The service comes from the descriptor's own characteristic rather than a new
                    // lookup, and the write characteristic is the one stored during discovery.
                    service = bluetoothGattDescriptor.getCharacteristic().getService();
                    notifyCharacteristic = bluetoothGattDescriptor.getCharacteristic();
                    writeCharacteristic = ((BlePeripheral) this.owner).writeCharacteristic;
                    ((BlePeripheral) this.owner).mainHandler.post(new DeferredGattCallback(this, bluetoothGatt, service, writeCharacteristic, notifyCharacteristic, status == BluetoothGatt.GATT_SUCCESS ? 1 : 0));
                }
                if (((BlePeripheral) this.owner).userCallback != null) {
                    ((BlePeripheral) this.owner).userCallback.onDescriptorWrite(bluetoothGatt, bluetoothGattDescriptor, status);
                    return;
                }
                return;
            default:
                final BleMethodHandler bleMethodHandler = (BleMethodHandler) this.owner;
                bleMethodHandler.blufiLog.i();
                // For this owner kind the descriptor write is only logged; the UUID checks change
                // no state.
                if (bluetoothGattDescriptor.getUuid().equals(GattUuids.clientConfigDescriptorUuid)) {
                    bluetoothGattDescriptor.getCharacteristic().getUuid().equals(GattUuids.notifyCharacteristicUuid);
                    return;
                }
                return;
        }
    }

    /**
     * For kind 0, reassembles notifications from the notify characteristic into receivingPacket,
     * one fragment per call, and still forwards every change to the userCallback.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        switch (this.kind) {
            case 0:
                if (bluetoothGattCharacteristic.equals(((BlePeripheral) this.owner).notifyCharacteristic)) {
                    // A new packet with an empty stream is created only when none is in progress,
                    // so later fragments append to the same buffer.
                    if (((BlePeripheral) this.owner).receivingPacket == null) {
                        BlePeripheral blePeripheral = (BlePeripheral) this.owner;
                        ReceivedPacket packet = new ReceivedPacket();
                        packet.dataStream = new ByteArrayOutputStream();
                        blePeripheral.receivingPacket = packet;
                    }
                    byte[] value = bluetoothGattCharacteristic.getValue();
                    try {
                        BlePeripheral parsingPeripheral = (BlePeripheral) this.owner;
                        // The result of appendFragment decides the step: negative reports error
                        // -1000, zero means the packet is complete and is handled, and positive
                        // leaves the packet open for the next notification.
                        int result = BlePeripheral.appendFragment(parsingPeripheral, value, parsingPeripheral.receivingPacket);
                        if (result < 0) {
                            ((BlePeripheral) this.owner).notifyError(-1000);
                        } else if (result == 0) {
                            BlePeripheral finishedPeripheral = (BlePeripheral) this.owner;
                            // Handled before receivingPacket is cleared; if handlePacket throws,
                            // the catch below clears it instead.
                            BlePeripheral.handlePacket(finishedPeripheral, finishedPeripheral.receivingPacket);
                            ((BlePeripheral) this.owner).receivingPacket = null;
                        }
                    } catch (Exception e) {
                        ((BlePeripheral) this.owner).notifyError(-1000);
                        ((BlePeripheral) this.owner).receivingPacket = null;
                    }
                }
                if (((BlePeripheral) this.owner).userCallback != null) {
                    ((BlePeripheral) this.owner).userCallback.onCharacteristicChanged(bluetoothGatt, bluetoothGattCharacteristic);
                    return;
                }
                return;
            default:
                // Other owner kinds do not consume notifications, and the base class method does
                // nothing with them.
                super.onCharacteristicChanged(bluetoothGatt, bluetoothGattCharacteristic);
                return;
        }
    }

    /**
     * Like the remaining overrides below, forwards to the userCallback for kind 0 and drops the
     * event when none is set; other kinds defer to the base class.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        switch (this.kind) {
            case 0:
                if (((BlePeripheral) this.owner).userCallback != null) {
                    ((BlePeripheral) this.owner).userCallback.onDescriptorRead(bluetoothGatt, bluetoothGattDescriptor, status);
                    return;
                }
                return;
            default:
                super.onDescriptorRead(bluetoothGatt, bluetoothGattDescriptor, status);
                return;
        }
    }

    /**
     * Read values reach the caller only through the userCallback; this class stores nothing from
     * them.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        switch (this.kind) {
            case 0:
                if (((BlePeripheral) this.owner).userCallback != null) {
                    ((BlePeripheral) this.owner).userCallback.onCharacteristicRead(bluetoothGatt, bluetoothGattCharacteristic, status);
                    return;
                }
                return;
            default:
                super.onCharacteristicRead(bluetoothGatt, bluetoothGattCharacteristic, status);
                return;
        }
    }

    /**
     * Reliable write completion is not tracked in the peripheral's state and is only forwarded.
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt bluetoothGatt, int status) {
        switch (this.kind) {
            case 0:
                if (((BlePeripheral) this.owner).userCallback != null) {
                    ((BlePeripheral) this.owner).userCallback.onReliableWriteCompleted(bluetoothGatt, status);
                    return;
                }
                return;
            default:
                super.onReliableWriteCompleted(bluetoothGatt, status);
                return;
        }
    }

    /**
     * RSSI readings are passed on unchanged; no copy is kept on the owner.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
        switch (this.kind) {
            case 0:
                if (((BlePeripheral) this.owner).userCallback != null) {
                    ((BlePeripheral) this.owner).userCallback.onReadRemoteRssi(bluetoothGatt, rssi, status);
                    return;
                }
                return;
            default:
                super.onReadRemoteRssi(bluetoothGatt, rssi, status);
                return;
        }
    }

    /**
     * PHY changes are forwarded without updating any owner state, the same as PHY reads below.
     */
    @Override
    public void onPhyUpdate(BluetoothGatt bluetoothGatt, int txPhy, int rxPhy, int status) {
        switch (this.kind) {
            case 0:
                if (((BlePeripheral) this.owner).userCallback != null) {
                    ((BlePeripheral) this.owner).userCallback.onPhyUpdate(bluetoothGatt, txPhy, rxPhy, status);
                    return;
                }
                return;
            default:
                super.onPhyUpdate(bluetoothGatt, txPhy, rxPhy, status);
                return;
        }
    }

    @Override
    public void onPhyRead(BluetoothGatt bluetoothGatt, int txPhy, int rxPhy, int status) {
        switch (this.kind) {
            case 0:
                if (((BlePeripheral) this.owner).userCallback != null) {
                    ((BlePeripheral) this.owner).userCallback.onPhyRead(bluetoothGatt, txPhy, rxPhy, status);
                    return;
                }
                return;
            default:
                super.onPhyRead(bluetoothGatt, txPhy, rxPhy, status);
                return;
        }
    }
}
