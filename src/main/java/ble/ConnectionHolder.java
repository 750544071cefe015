package ble;

/**
 * The plugin's current connection: the handler that reports to Flutter and the peripheral it
 * talks to.
 */
public final class ConnectionHolder {
    public final BleMethodHandler handler;
    public final BlePeripheral client;

    public ConnectionHolder(BleMethodHandler handler, BlePeripheral client) {
        this.handler = handler;
        this.client = client;
    }
}
