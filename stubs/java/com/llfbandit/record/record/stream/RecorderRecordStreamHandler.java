// Stand-in for the record plugin's RecorderRecordStreamHandler: the event stream of recorded audio
// chunks; a is its minified lambda that sends one chunk to Dart.
package com.llfbandit.record.record.stream;

import io.flutter.plugin.common.EventChannel;

public final class RecorderRecordStreamHandler implements EventChannel.StreamHandler {
    private volatile EventChannel.EventSink eventSink;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    /** Without a listener the chunk is dropped. */
    public static void a(RecorderRecordStreamHandler handler, byte[] buffer) {
        EventChannel.EventSink sink = handler.eventSink;
        if (sink != null) {
            sink.success(buffer);
        }
    }
}
