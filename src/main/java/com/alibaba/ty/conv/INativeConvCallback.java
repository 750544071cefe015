package com.alibaba.ty.conv;

/**
 * Callbacks from the native dialog engine, delivered through NativeConversation.
 */
public interface INativeConvCallback {
    /**
     * @param state code of a ConvConstants.DialogState
     */
    void onConvStateChangedCallback(int state);

    void onConvSoundLevelCallback(int channelCount, float decibel);

    void onConvEventCallback(ConvEvent event);

    void onConvEventTrackCallback(int level, String logMessage);

    /**
     * Synthesized speech from the service, 16-bit mono PCM.
     */
    int onConvDataReceivedCallback(byte[] data);

    /**
     * Audio the engine processed and would send, with output duration, sound level (0–100) and
     * speech duration.
     */
    int onConvDataSendCallback(byte[] data, int outputDuration, int soundLevel, int speechDuration);

    void onConvRequestCallback(ConvEvent request);

    /**
     * @param state code of a ConvConstants.ConnectionState
     */
    void onConvConnectionChangedCallback(int state);

    void onConvNetworkEventCallback(ConvEvent event, int level, int level1);
}
