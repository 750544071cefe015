/*
 * Connects an Android Activity to a multimodal audio and video conversation. onCreate stores the
 * Activity, creates the conversation once and sets SDK logging to verbose, then calls onClick
 * right away. onClick rebuilds the launch parameters from the static connection settings. It then
 * either asks for microphone and camera access or launches at once. When the permission result
 * comes back, onRequestPermissionsResult launches only if every permission was granted, so the
 * host Activity must forward its results here.
 */
package com.calvito;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import com.velriria.multimodal_dialog.Constant;
import com.velriria.multimodal_dialog.data.MultimodalParams;
import com.velriria.multimodal_dialog.util.ConvLog;
import com.velriria.multimodal_dialog.video.TYVideoConfig;


public class BaiLianEntrance {
    private static final String TAG = "BaiLianEntrance";
    /**
     * Both permission request paths use this code, and onRequestPermissionsResult ignores results
     * that carry any other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    // 音视频通话的会话
    private MultimodalConversation multimodalConversation;
    // 音视频通话的参数
    private MultimodalParams multimodalParams;
    /**
     * Set in onCreate and cleared in onLifecycleDestroy; the permission checks and the launch both
     * use it, so onCreate must run before onClick.
     */
    Activity mContext;

    //聊天的模式： duplex，tap2talk，push2talk
    private String modeNow = "duplex";
    // 视频通话的链接模式，websocket（即多模态对话），rtc（即多模态对话-rtc），
    private boolean isWs = true;
    private boolean isAudio = true;
    private String modelId = "multimodal-dialog";



    //权限
    private String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    /**
     * Asks for one permission per call, microphone first, so the camera is requested only once
     * audio is already granted.
     */
    private void checkPermission() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mContext.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
            return;
        }
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mContext.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
            return;
        }
    }

    /**
     * On any exception multimodalParams is left null, and launchVideoChat then returns without
     * launching.
     */
    private void genLaunchParams() {
        try {
            multimodalParams = new MultimodalParams();
            TYVideoConfig videoConfig = new TYVideoConfig(1280, 720, 2);
            multimodalParams.setVideoConfig(videoConfig);

            multimodalParams.setUrl(url);
            multimodalParams.setAppid(appId);
            multimodalParams.setApiKey(apiKey);
            multimodalParams.setWorkspaceId(workspaceId);
            multimodalParams.setVqaImageLink(vqaImgLink);
            // Only a default: launchVideoChat replaces the dialog mode from modeNow just before
            // launching.
            multimodalParams.setDialogMode(Constant.DialogMode.DUPLEX);
            multimodalParams.setModelId(modelId);
            // true selects websocket chaining and false selects RTC.
            if (isWs) {
                multimodalParams.setChainMode(Constant.ChainMode.WEBSOCKET);
            } else {
                multimodalParams.setChainMode(Constant.ChainMode.RTC);
            }
        } catch (Exception e) {
            e.printStackTrace();
            multimodalParams = null;
        }
    }

    private static String chain_rtc = "rtc";
    private static String chain = "websocket";


    private static String url ="wss://dashscope.aliyuncs.com/api-ws/v1/inference";
    private static String url_rtc = "https://dashscope.aliyuncs.com/api/v1/services/aigc/multimodal-generation/generation";

    private static String appId = "YOUR_APP_ID";

    private static String apiKey = "YOUR_API_KEY";

    private static String workspaceId = "YOUR_WORKSPACE_ID";

    private static String vqaImgLink = "https://help-static-aliyun-doc.aliyuncs.com/assets/img/zh-CN/7043267371/p909896.png";





    /**
     * Returns false at the first permission that is not granted; an empty array returns true.
     */
    private boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void launchVideoChat() {
        // Null means genLaunchParams threw, so nothing is launched.
        if (multimodalParams == null) {
            return;
        }

        // For example, "push2talk" or any unrecognised string reaches the final branch and becomes
        // PUSH2TALK.
        if(modeNow.equals( "tap2talk")) {
            multimodalParams.setDialogMode(Constant.DialogMode.TAP2TALK);
        }
        else if(modeNow.equals( "duplex")) {
            multimodalParams.setDialogMode(Constant.DialogMode.DUPLEX);
        }
        else {
            multimodalParams.setDialogMode(Constant.DialogMode.PUSH2TALK);
        }
        // Needs multimodalConversation to be non-null, which onCreate ensures through
        // getMultimodalConversation.
        multimodalConversation.launch(mContext, multimodalParams);

    }

    /**
     * Created on the first call and then reused, so repeated calls return the same conversation.
     */
    public MultimodalConversation getMultimodalConversation() {
        if (multimodalConversation == null) {
            multimodalConversation = new MultimodalConversation();
        }

        return multimodalConversation;
    }

    /**
     * Asks for both permissions in one prompt; the launch then waits for
     * onRequestPermissionsResult.
     */
    public void onClick() {
        genLaunchParams();
        if (!hasPermissions(permissions)) {
            ActivityCompat.requestPermissions(mContext, permissions, PERMISSION_REQUEST_CODE);
        } else {
            launchVideoChat();
        }
    }




    public void onCreate(Activity mContext) {
        // Must be stored before onClick runs, because the permission checks read mContext.
        this.mContext = mContext;
        this.multimodalConversation = getMultimodalConversation();

        ConvLog.setLogLevel(Log.VERBOSE);

        onClick();
    }

    /**
     * An empty grantResults array, from a dismissed prompt, counts as denied. Other request codes
     * are ignored.
     */
    public void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                // For example, {GRANTED, DENIED} makes allGranted false, and the toast is shown
                // instead of a launch.
                allGranted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (allGranted) {
                // Rebuilds the parameters only if the earlier build failed; otherwise the ones
                // built in onClick are reused.
                if (multimodalParams == null) {
                    genLaunchParams();
                }
                launchVideoChat();
            } else {
                Toast.makeText(context, "权限申请失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only the ON_DESTROY hook does any work; the other lifecycle hooks are empty.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onLifecycleCreate() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onLifecycleStart() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onLifecycleResume() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onLifecyclePause() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onLifecycleStop() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onLifecycleDestroy() {
        // After this, onCreate must run again before onClick or a permission result can reach the
        // Activity.
        if (this.mContext != null) {
            this.mContext = null;
        }
    }
}
