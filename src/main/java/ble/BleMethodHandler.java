/*
 * Bridges Dart to a single Blufi GATT link. A "connect" call closes any earlier link, then builds
 * a BlePeripheral tied to GATT callbacks and to this handler through a ConnectionHolder, and
 * starts it. Events go out through sendEvent, which posts to the main thread and only delivers
 * once Dart's onListen has supplied a sink.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.sharedpreferences.BlufiCallbackHandler;
import trade.ksanbal.esp_blufi_for_flutter.BlufiLog;

import java.util.Locale;

/**
 * The Blufi Flutter plugin. Dart calls "connect" with a device address as the argument; the link's progress reaches Dart on the event channel as JSON strings
 * {"key":...,"value":...}.
 */
public final class BleMethodHandler implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Both names must match the ones the Dart side uses.
     */
    public static final String METHOD_CHANNEL = "esp_blufi_for_flutter";
    public static final String EVENT_CHANNEL = "esp_blufi_for_flutter/events";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventChannel.EventSink eventSink;
    public final BlufiLog blufiLog = new BlufiLog(BlufiLog.Level.D);
    public final BlufiCallbackHandler log = new BlufiCallbackHandler(blufiLog.level);
    public ConnectionHolder connection;

    public BleMethodHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "connect":
                // Only one link at a time: the previous peripheral is closed before a new one is
                // built.
                close();
                BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
                // The argument must be a String; anything else throws ClassCastException, and
                // getRemoteDevice throws IllegalArgumentException for a malformed address.
                BlePeripheral peripheral = new BlePeripheral(context, adapter.getRemoteDevice((String) call.arguments));
                peripheral.userCallback = new BleGattCallback(this, 1);
                peripheral.setupCallback = new BlufiCallbackHandler(this);
                connection = new ConnectionHolder(this, peripheral);
                // The back-reference is how the peripheral reports custom data and error codes
                // through this handler.
                peripheral.connection = connection;
                peripheral.connect();
                // True means only that connecting has started; its outcome arrives later as
                // events.
                result.success(true);
                break;
            default:
                result.notImplemented();
        }
    }

    private void close() {
        if (connection != null) {
            connection.client.close();
            connection = null;
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    /**
     * The value goes in as given, so quotes in it must already be escaped.
     */
    public String buildEvent(String key, String value) {
        // For example, buildEvent("receive_error_code", "5") gives
        // {"key":"receive_error_code","value":"5"}.
        return String.format(Locale.ENGLISH, "{\"key\":\"%s\",\"value\":\"%s\"}", key, value);
    }

    /**
     * Sends on the main thread, as Flutter requires; dropped while Dart does not listen.
     */
    public void sendEvent(String event) {
        mainHandler.post(() -> {
            // Checked when the post runs, so an onCancel between posting and running drops the
            // event.
            if (eventSink != null) {
                eventSink.success(event);
            }
        });
    }
}
