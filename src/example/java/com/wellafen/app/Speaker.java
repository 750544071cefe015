package com.wellafen.app;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's speaker under Robolectric: audio written to a track takes its real playing time,
 * so a reply is still playing when the user speaks again. Install it with
 * ShadowAudioTrack.addAudioDataListener.
 */
public final class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
        try {
            Thread.sleep(data.length * 1000L / (format.getSampleRate() * 2L * format.getChannelCount()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
