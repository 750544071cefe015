/*
 * Callback interface through which a dialog session reports back to the app: start and interrupt
 * results, readiness to speak, speech timeouts, keyword hits, errors, a render view, playback and
 * synthesized audio, sound levels, conversation events and state changes, and debug info.
 */
package com.velriria.multimodal_dialog.data;

import android.view.SurfaceView;

import com.alibaba.ty.conv.ConvConstants;
import com.alibaba.ty.conv.ConvEvent;
import com.velriria.multimodal_dialog.Constant;

public interface IDialogCallback {

    void onSpeechTimeout(long timeout);

    void onReadyToSpeech();

    void onStartResult(boolean isSuccess, TYError error);

    void onKeyWordSpotted(String keyWord, Constant.KeyWordsType type);

    void onInterruptResult(boolean isSuccess, TYError error);

    void onGotRenderView(SurfaceView surfaceView);

    void onErrorReceived(TYError error);

    void onPlaybackAudioData(byte[] data);

	void onConvSoundLevelCallback(float convSoundLevel, Constant.TYVolumeSourceType source);

    void onConvEventCallback(ConvEvent event);

    void onConvStateChangedCallback(ConvConstants.DialogState state);

    void onSynthesizedSpeech(byte[] data);

    void onDebugInfoTrack(int ipindex, Constant.TYDebugInfoType type, String info);
}
