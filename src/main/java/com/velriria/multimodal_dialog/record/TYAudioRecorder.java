/*
 * Runs one capture at a time, with the recording flag and the audioRecord reference shared between
 * callers and the reading thread. resume, while holding the lock, builds and starts an
 * AudioRecord, publishes it, and starts a named thread on readLoop. readLoop copies each read into
 * a new array and passes it with a silence flag to onRecorderData. pause clears the flag and takes
 * out the thread and record under the lock, waits up to 500 ms for the thread, then stops and
 * releases the record. Every state change goes through onRecordStateChanged, and onRecorderStart
 * and onRecorderStop bracket the capture.
 */
package com.velriria.multimodal_dialog.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.velriria.multimodal_dialog.Utils;
import com.velriria.multimodal_dialog.util.ConvLog;

/**
 * Records 16 kHz 16-bit mono PCM from the given MediaRecorder.AudioSource. resume() opens an
 * AudioRecord and reads it on its own thread in 20 ms chunks, handing each to the callback;
 * pause() stops and releases it. Every caller gives an empty dump path, so nothing is dumped.
 */
public class TYAudioRecorder {
    private static final String TAG = "TYAudioRecorder";
    public static final int SAMPLE_RATE = 16000;
    /** 20 ms of 16 kHz 16-bit mono. */
    public static final int CHUNK_BYTES = Utils.msToBytes(20, SAMPLE_RATE);

    public enum RecordState {
        RECORDING, PAUSED, ERROR
    }

    private final Context context;
    private final IRecorderCallback callback;
    private final int audioSource;
    /**
     * Volatile because readLoop checks it on its own thread to notice that its record has been
     * swapped out.
     */
    private volatile AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * Blocks a second resume and ends readLoop's loop; volatile so the reading thread sees pause
     * clear it.
     */
    private volatile boolean recording;

    public TYAudioRecorder(String dumpPath, Context context, IRecorderCallback callback, int audioSource) {
        this.context = context;
        this.callback = callback;
        this.audioSource = audioSource;
    }

    /**
     * Starts recording unless it already runs. Without the RECORD_AUDIO permission or a working
     * AudioRecord the state becomes ERROR.
     */
    public synchronized void resume() {
        if (recording) {
            return;
        }
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ConvLog.e(TAG, "RECORD_AUDIO not granted");
            setState(RecordState.ERROR);
            return;
        }
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is the larger of the system minimum and four chunks, so it always holds at
        // least four 20 ms reads.
        AudioRecord record = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, CHUNK_BYTES * 4));
        // A record that failed to initialize is released and never stored, so recording stays
        // false and a later resume can try again.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            ConvLog.e(TAG, "AudioRecord init failed");
            setState(RecordState.ERROR);
            return;
        }
        record.startRecording();
        // Published before the thread starts, so readLoop's identity check passes from its first
        // read.
        audioRecord = record;
        recording = true;
        setState(RecordState.RECORDING);
        callback.onRecorderStart();
        recordThread = new Thread(() -> readLoop(record), "TYAudioRecorder");
        recordThread.start();
    }

    /**
     * Stops recording and waits for the reading thread to end.
     */
    public void pause() {
        Thread thread;
        AudioRecord record;
        // Only the swap is locked; the join and release run outside the lock, so resume is not
        // held up during the up to 500 ms wait.
        synchronized (this) {
            if (!recording) {
                return;
            }
            recording = false;
            thread = recordThread;
            record = audioRecord;
            recordThread = null;
            audioRecord = null;
        }
        // pause may be called from the reading thread itself, for example inside onRecorderData;
        // joining its own thread would just sit out the whole timeout.
        if (thread != Thread.currentThread()) {
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The record is stopped and released even when the thread has not ended within the 500 ms.
        record.stop();
        record.release();
        setState(RecordState.PAUSED);
        callback.onRecorderStop();
    }

    private void readLoop(AudioRecord record) {
        byte[] buffer = new byte[CHUNK_BYTES];
        while (recording && audioRecord == record) {
            int read = record.read(buffer, 0, buffer.length);
            // A negative count is an AudioRecord error code; the loop ends with state ERROR, but
            // the record stays open until pause.
            if (read < 0) {
                ConvLog.e(TAG, "AudioRecord read error:" + read);
                setState(RecordState.ERROR);
                break;
            }
            // Re-checking recording drops a chunk that was read after pause had started.
            if (read == 0 || !recording) {
                continue;
            }
            // Copied because buffer is reused by the next read while the callback may keep the
            // chunk.
            byte[] chunk = new byte[read];
            System.arraycopy(buffer, 0, chunk, 0, read);
            callback.onRecorderData(chunk, read, isSilent(chunk));
        }
    }

    /**
     * One nonzero byte anywhere makes the chunk count as sound; read == 0 is skipped earlier, so
     * an empty chunk never gets here.
     */
    private static boolean isSilent(byte[] chunk) {
        for (byte b : chunk) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private void setState(RecordState newState) {
        callback.onRecordStateChanged(newState);
    }
}
