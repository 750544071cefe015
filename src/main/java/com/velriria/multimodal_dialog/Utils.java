/*
 * Converts between byte counts and milliseconds for 16-bit PCM and maps a buffer's mean amplitude
 * to a level from 0 to 100.
 */
package com.velriria.multimodal_dialog;

public class Utils {

    /**
     * Assumes two bytes per sample, one channel; at 16000 Hz, 3200 bytes give 3200 / 16 / 2 = 100
     * ms. Frequency must be at least 1000 or the divisor is zero and this throws
     * ArithmeticException.
     */
    public static int bytesToMs(int size, int frequency) {
        //ms=bytes/(frequency/1000)/2
        return size / (frequency / 1000) / 2;
    }

    /**
     * Inverse of bytesToMs: 100 ms at 16000 Hz gives 16 * 2 * 100 = 3200 bytes.
     */
    public static int msToBytes(int ms, int frequency) {
        //bytes=frequency/1000 * 2 * ms
        return (frequency / 1000) * 2 * ms;
    }

    private static int calculateRMSLevel(byte[] audioData) {
        // little-endian 16-bit PCM samples
        short[] audioShorts = new short[audioData.length / 2];
        short value;
        for (int i = 0; i < audioShorts.length; i++) {
            // The low byte is masked to stay unsigned; the high byte keeps its sign, so the
            // sample's sign comes from it.
            value = (short) ((audioData[2 * i] & 0xff) | (audioData[2 * i + 1] << 8));
            audioShorts[i] = value;
        }
        // Starting at 1 keeps a silent buffer's mean above zero, so log10 below stays finite.
        double sum = 1;
        for (short audioShort : audioShorts) {
            sum += Math.abs(audioShort);
        }
        double amplitude = sum / audioShorts.length;
        // map the mean amplitude to a level between 0 and 100
        double db = 20 * Math.log10(amplitude) * 160 / 90.0 - 160;
        if (db > 0) {
            db = 0;
        } else if (db < -160) {
            db = -160;
        }
        // A mean amplitude of 1000 gives db = 60 * 160 / 90 - 160 ≈ -53.3 and a level of 66; it
        // reaches 100 near amplitude 31623.
        return (int) (100 * (db + 160d) / 160d);
    }

}
