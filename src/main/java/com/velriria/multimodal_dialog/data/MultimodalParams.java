package com.velriria.multimodal_dialog.data;

import com.velriria.multimodal_dialog.Constant;
import com.velriria.multimodal_dialog.video.TYVideoConfig;

import java.io.Serializable;

/**
 * A mutable, serializable settings holder for a multimodal dialog session, with plain getters and
 * setters and no validation. Only modelId, enableDebug and pingInterval have defaults; every other
 * field stays null until set.
 */
public final class MultimodalParams implements Serializable {

	private Constant.ChainMode chainMode;
    private Constant.DialogMode dialogMode;

    /**
     * Defaults to an empty string rather than null, so getModelId returns "" until set, though
     * setModelId still accepts null.
     */
    private String modelId = "";

    private TYVideoConfig videoConfig;

    private String url;

    private String workspaceId;
    private String apiKey;

    private String appid;

    private String vqaImageLink;

    // 是否开启debug
    private Boolean enableDebug = false;

    // pingInterval，保活间隔
    private Integer pingInterval = 2000;

    public final String getApiKey() {
        return apiKey;
    }

    public final String getAppid() {
        return appid;
    }

    public final Constant.ChainMode getChainMode() {
        return chainMode;
    }

    public final Constant.DialogMode getDialogMode() {
        return dialogMode;
    }

    /**
     * Boxed Boolean: it defaults to false, but setEnableDebug(null) makes this return null, and
     * unboxing that at the caller throws NullPointerException.
     */
    public final Boolean getEnableDebug() {
		return enableDebug;
	}

    public final String getModelId() {
		return modelId;
	}

    /**
     * Boxed Integer defaulting to 2000; as with enableDebug, a null set here is returned as null.
     */
    public final Integer getPingInterval() {
		return pingInterval;
	}

    public final String getUrl() {
        return url;
    }

    public final TYVideoConfig getVideoConfig() {
        return videoConfig;
    }

    public final String getVqaImageLink() {
        return vqaImageLink;
    }

    public final String getWorkspaceId() {
        return workspaceId;
    }

    public final void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public final void setAppid(String appid) {
        this.appid = appid;
    }

    public final void setChainMode( Constant.ChainMode chainMode) {
        this.chainMode = chainMode;
    }

    public final void setDialogMode( Constant.DialogMode dialogMode) {
        this.dialogMode = dialogMode;
    }

    public final void setEnableDebug(Boolean enableDebug) {
        this.enableDebug = enableDebug;
    }

    public final void setModelId( String modelId) {
        this.modelId = modelId;
    }

    public final void setPingInterval(Integer pingInterval) {
        this.pingInterval = pingInterval;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setVideoConfig( TYVideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public final void setVqaImageLink(String vqaImageLink) {
        this.vqaImageLink = vqaImageLink;
    }

    public final void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    @Override
    public String toString() {
        // String.valueOf turns each null field into the text "null", so toString does not throw on
        // an unset field.
        return
                "MultimodalParams(" +
                "chainMode=" + String.valueOf(chainMode) + ", " +
                "modelId=" + String.valueOf(modelId) + ", " +
                "videoConfig=" + String.valueOf(videoConfig) + ", " +
                "url=" + String.valueOf(url) + ", " +
                "workspaceId=" + String.valueOf(workspaceId) + ", " +
                "apiKey=" + String.valueOf(apiKey) + ", " +
                "appid=" + String.valueOf(appid) + ", " +
                "vqaImageLink=" + String.valueOf(vqaImageLink) + ", " +
                "enableDebug=" + String.valueOf(enableDebug) + ", " +
                "pingInterval=" + String.valueOf(pingInterval);
    }

}
