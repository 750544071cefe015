package com.velriria.multimodal_dialog.record;

/**
 * Recorder events and audio. onRecorderData runs on the recorder's thread with 16-bit mono PCM;
 * muted is true when the chunk is all zero samples (the system delivers silence for a muted mic).
 */
public interface IRecorderCallback {
    void onRecordStateChanged(TYAudioRecorder.RecordState state);

    int onRecorderData(byte[] buffer, int len, boolean muted);

    void onRecorderStart();

    void onRecorderStop();
}
