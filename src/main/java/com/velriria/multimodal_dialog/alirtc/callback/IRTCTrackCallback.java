package com.velriria.multimodal_dialog.alirtc.callback;

/**
 * Log lines of the RTC engine, with an android.util.Log level.
 */
public interface IRTCTrackCallback {
    void onConvEventTrackCallback(int level, String logMessage);
}
