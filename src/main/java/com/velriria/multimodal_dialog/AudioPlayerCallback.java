/*
 * Callbacks an audio player reports through: playback start and end, data passed in a byte buffer,
 * log lines, sound level and headset state.
 */
package com.velriria.multimodal_dialog;

public interface AudioPlayerCallback {

    enum PlayerState {headset_plug, headset_unplug;

        public static int toInt(PlayerState state) {
            // Only headset_unplug maps to 1; headset_plug and a null state both give 0.
            if (state == headset_unplug)
                return 1;
            else
                return 0;
        }
    }

    public void playStart();

    public int onPlayerData(byte[] buffer, int size);

    public void playOver(boolean end, int reason);

    public void showLog(String tag, String line);

    public void playSoundLevel(int level);

    public void playerStateChanged(int state);
}
