// Stand-in for the record plugin's RecordThread: a is its minified recording loop, which reads PCM
// from the AudioRecord until it stops, hands each chunk to the stream handler and counts the latch
// down when done.
package com.llfbandit.record.record.recorder;

import android.media.AudioRecord;

import com.llfbandit.record.record.stream.RecorderRecordStreamHandler;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public final class RecordThread {
    private final AudioRecord recorder;
    private final RecorderRecordStreamHandler stream;
    private final int bufferSize;

    public RecordThread(AudioRecord recorder, RecorderRecordStreamHandler stream, int bufferSize) {
        this.recorder = recorder;
        this.stream = stream;
        this.bufferSize = bufferSize;
    }

    public static void a(RecordThread thread, CountDownLatch latch) {
        try {
            byte[] buffer = new byte[thread.bufferSize];
            int read;
            while ((read = thread.recorder.read(buffer, 0, buffer.length)) > 0) {
                RecorderRecordStreamHandler.a(thread.stream, Arrays.copyOf(buffer, read));
            }
        } finally {
            latch.countDown();
        }
    }
}
