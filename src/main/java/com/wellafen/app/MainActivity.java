/*
 * configureFlutterEngine registers two method channels and two event channels on the engine's Dart
 * executor. Dialog method calls and the event sink go to the BaiLianUtil singleton together with
 * this activity. One BleMethodHandler instance serves both Blufi channels. Permission results go
 * through super first and then on to BaiLianUtil.
 */
package com.wellafen.app;

import com.calvito.UtilKeyBaiLianAndroid;
import com.calvito.app.BaiLianUtil;

import ble.BleMethodHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/**
 * The app's start: registers the Bailian dialog channels and the Blufi plugin on the engine, and
 * hands permission results to the dialog entrance that asked for them.
 */
public class MainActivity extends FlutterActivity {
    /** The event channel that carries the dialog's log lines and texts to Flutter. */
    public static final String EVENT_CHANNEL = UtilKeyBaiLianAndroid.bl_channel_bailian + "/events";

    @Override
    @SuppressWarnings("unchecked")
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        // call.arguments must be a HashMap or the cast throws; its String key and value types are
        // not checked here.
        new MethodChannel(messenger, UtilKeyBaiLianAndroid.bl_channel_bailian).setMethodCallHandler((call, result) ->
                BaiLianUtil.getInstance().channel(this, (HashMap<String, String>) call.arguments, result));
        new EventChannel(messenger, EVENT_CHANNEL).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // The sink is handed over on each listen; onCancel leaves it in place.
                BaiLianUtil.getInstance().channelSocket(events);
            }

            @Override
            public void onCancel(Object arguments) {
            }
        });
        BleMethodHandler ble = new BleMethodHandler(this);
        // The same instance handles method calls and the event stream.
        new MethodChannel(messenger, BleMethodHandler.METHOD_CHANNEL).setMethodCallHandler(ble);
        new EventChannel(messenger, BleMethodHandler.EVENT_CHANNEL).setStreamHandler(ble);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super runs first, so the Flutter embedding sees the result before the dialog code does.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaiLianUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
