// Stand-in for the record plugin's RecorderStateStreamHandler: the event stream of recorder states;
// a sends an error and b a state, as its minified lambdas do.
package com.llfbandit.record.record.stream;

import com.llfbandit.record.record.RecordState;

import io.flutter.plugin.common.EventChannel;

public final class RecorderStateStreamHandler implements EventChannel.StreamHandler {
    private volatile EventChannel.EventSink eventSink;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    public static void a(RecorderStateStreamHandler handler, Exception error) {
        EventChannel.EventSink sink = handler.eventSink;
        if (sink != null) {
            sink.error("record", error.getMessage(), null);
        }
    }

    public static void b(RecorderStateStreamHandler handler, RecordState state) {
        EventChannel.EventSink sink = handler.eventSink;
        if (sink != null) {
            sink.success(state.id);
        }
    }
}
