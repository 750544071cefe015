package app.ble;

import java.util.UUID;

/**
 * GATT service, characteristic and descriptor UUIDs used to talk to the device.
 */
public interface GattUuids {
    /**
     * Short 16-bit IDs placed on the standard Bluetooth base UUID, the same form as the descriptor
     * below.
     */
    UUID genericServiceUuid = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    UUID writeCharacteristicUuid = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    UUID notifyCharacteristicUuid = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    // Standard Client Characteristic Configuration descriptor
    UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
