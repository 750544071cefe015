package com.wellafen.app;

import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The device's microphone under Robolectric: the given 16 kHz mono PCM at its real pace, then
 * silence. Install it with ShadowAudioRecord.setSource before the app records.
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    public static final int RATE = 16000;
    private final byte[] pcm;
    private int position;

    public Microphone(byte[] pcm) {
        this.pcm = pcm;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
        return readInDirectBuffer(ByteBuffer.wrap(audioData, offset, size), size, blocking);
    }

    @Override
    public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
        synchronized (this) {
            int n = Math.max(0, Math.min(size, pcm.length - position));
            buffer.put(pcm, position, n);
            position += n;
            for (int i = n; i < size; i++) {
                buffer.put((byte) 0);
            }
        }
        try {
            Thread.sleep(size / (RATE * 2 / 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
