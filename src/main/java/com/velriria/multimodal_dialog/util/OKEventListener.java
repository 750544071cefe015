/*
 * callStart stores System.nanoTime in the listener, and every later event logs the milliseconds
 * since that moment: debug for connection, headers and end, error for failure. A single field
 * holds the start time, so it always refers to the most recent callStart seen by this instance.
 */
package com.velriria.multimodal_dialog.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Response;

/**
 * Logs the timing of each HTTP call: connect and response times measured from the call start.
 */
public class OKEventListener extends EventListener {
    private static final String TAG = "OKEventListener";
    private long callStartNanos;

    /**
     * Integer division truncates: 1,999,999 ns gives 1 ms.
     */
    private long elapsedMs() {
        return (System.nanoTime() - callStartNanos) / 1_000_000L;
    }

    @Override
    public void callStart(Call call) {
        callStartNanos = System.nanoTime();
        ConvLog.d(TAG, "callStart: " + call.request().url());
    }

    @Override
    public void connectionAcquired(Call call, okhttp3.Connection connection) {
        ConvLog.d(TAG, "connectionAcquired after " + elapsedMs() + "ms");
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        ConvLog.d(TAG, "responseHeadersEnd: " + response.code() + " after " + elapsedMs() + "ms");
    }

    @Override
    public void callEnd(Call call) {
        ConvLog.d(TAG, "callEnd after " + elapsedMs() + "ms");
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        ConvLog.e(TAG, "callFailed after " + elapsedMs() + "ms: " + ioe);
    }
}
