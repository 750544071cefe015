package com.velriria.multimodal_dialog.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.velriria.multimodal_dialog.util.ConvLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records 16 kHz 16-bit mono PCM from the given MediaRecorder.AudioSource. resume() opens an
 * AudioRecord and reads it on its own thread in 20 ms chunks, handing each to the callback;
 * pause() stops and releases it. A non-empty dump path also gets the raw PCM appended.
 */
public class TYAudioRecorder {
    private static final String TAG = "TYAudioRecorder";
    public static final int SAMPLE_RATE = 16000;
    /** 20 ms of 16 kHz 16-bit mono. */
    public static final int CHUNK_BYTES = SAMPLE_RATE / 1000 * 2 * 20;

    public enum RecordState {
        IDLE, RECORDING, PAUSED, ERROR
    }

    private final String dumpPath;
    private final Context context;
    private final IRecorderCallback callback;
    private final int audioSource;
    private volatile AudioRecord audioRecord;
    private Thread recordThread;
    private volatile boolean recording;

    public TYAudioRecorder(String dumpPath, Context context, IRecorderCallback callback, int audioSource) {
        this.dumpPath = dumpPath;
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
        AudioRecord record = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, CHUNK_BYTES * 4));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            ConvLog.e(TAG, "AudioRecord init failed");
            setState(RecordState.ERROR);
            return;
        }
        record.startRecording();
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
        if (thread != Thread.currentThread()) {
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        record.stop();
        record.release();
        setState(RecordState.PAUSED);
        callback.onRecorderStop();
    }

    private void readLoop(AudioRecord record) {
        OutputStream dump = openDump();
        byte[] buffer = new byte[CHUNK_BYTES];
        try {
            while (recording && audioRecord == record) {
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) {
                    ConvLog.e(TAG, "AudioRecord read error:" + read);
                    setState(RecordState.ERROR);
                    break;
                }
                if (read == 0 || !recording) {
                    continue;
                }
                byte[] chunk = new byte[read];
                System.arraycopy(buffer, 0, chunk, 0, read);
                if (dump != null) {
                    dump.write(chunk);
                }
                callback.onRecorderData(chunk, read, isSilent(chunk));
            }
        } catch (IOException e) {
            ConvLog.e(TAG, "dump failed:" + e.getMessage());
        } finally {
            if (dump != null) {
                try {
                    dump.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private OutputStream openDump() {
        if (dumpPath == null || dumpPath.isEmpty()) {
            return null;
        }
        try {
            return new FileOutputStream(dumpPath, true);
        } catch (IOException e) {
            ConvLog.e(TAG, "cannot open dump " + dumpPath + ": " + e.getMessage());
            return null;
        }
    }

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
