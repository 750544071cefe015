package com.velriria.multimodal_dialog.alirtc.callback;

/**
 * Messages of the RTC channel: data-channel JSON, errors and reports, and avatar SEI metadata.
 */
public interface IRTCEventCallback {
    void RTCDataChannelCallback(String jsonData);

    void RTCErrorCallback(String msg, int errorCode, String extra);

    void RTCSEICallback(long status, long sequenceId);
}
