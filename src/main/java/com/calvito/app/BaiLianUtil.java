/*
 * Bridges Flutter platform channels to one BaiLianEntrance, held by a lazily created singleton.
 * channel answers MethodChannel start and stop requests. channelSocket attaches an EventChannel
 * sink to the current MultimodalConversation, so that its responses are forwarded on the main
 * thread. Every reply is a JSON string of code, msg and data built by createrResponse, with code
 * "0" for success and "1" for an expected failure. Both stop and channelSocket report code "1"
 * while getMultimodalConversation returns null.
 */
package com.calvito.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.dispatch.CallbackRunner;
import com.alibaba.fastjson.JSON;
import com.calvito.BaiLianEntrance;
import com.calvito.MultimodalConversation;
import com.calvito.UtilKeyBaiLianAndroid;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class BaiLianUtil {

    public BaiLianEntrance baiLianEntrance = new BaiLianEntrance();

    private static volatile BaiLianUtil instance;

    private BaiLianUtil() {
    }

    public static BaiLianUtil getInstance() {
        // Created on the first call; later calls return the same object, so all channel calls
        // share one baiLianEntrance.
        if (instance == null) {
            instance = new BaiLianUtil();
        }
        return instance;
    }

    public void channel(Activity activity, HashMap<String, String> params, MethodChannel.Result result) {
        try {
            // A missing "key" entry makes params.get return null, which equals treats as no match,
            // so the request falls through to the no-match reply.
            if (UtilKeyBaiLianAndroid.bl_start.equals(params.get("key"))) {
                baiLianEntrance.onCreate(activity);
                result.success(createrResponse("0", "启动成功", null));
            } else if (UtilKeyBaiLianAndroid.bl_stop.equals(params.get("key"))) {
                // A missing conversation is reported through success with code "1", not through
                // result.error, so Flutter receives it as a normal reply.
                if(baiLianEntrance.getMultimodalConversation()==null){
                    result.success(createrResponse("1", "错误: 对话实例为空，请先点击'通讯测试'按钮初始化", null));
                    return;
                }
                baiLianEntrance.getMultimodalConversation().onStop();
                baiLianEntrance.getMultimodalConversation().onDestroy();
                result.success(createrResponse("0", "关闭成功", null));
            } else {
                result.success(createrResponse("1", "没有匹配的key", null));
            }
        }catch (Exception e){
            e.printStackTrace();
            // Exceptions from any branch, including from result.success itself, become one
            // BAILIAN_ERROR error that carries the exception message.
            result.error("BAILIAN_ERROR", "Failed to start bailian: " + e.getMessage(), null);
        }
    }
    public void channelSocket(EventChannel.EventSink events) {
        // A null sink is ignored and gets no reply.
        if(events==null){return;}
        try {
            // 发送成功回调
            events.success(createrResponse("0", "EventChannel 创建成功", null));
            MultimodalConversation conversation = baiLianEntrance.getMultimodalConversation();
            // 检查对话对象状态
            if (conversation == null) {
                // The sink has already received the code "0" event above, so in this case Flutter
                // gets that event followed by the code "1" event that notifySink sends from the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new CallbackRunner(this, 15, events));
                return;
            }
            // The callback holds the sink only weakly, so the conversation does not keep it
            // reachable; after the sink is collected, responses are dropped silently.
            WeakReference<EventChannel.EventSink> weakEvents = new WeakReference<>(events);
            // 设置响应回调，使用主线程处理
            conversation.setResponseCallback(new MultimodalConversation.ResponseCallback() {
                @Override
                public void onResponse(String aiMsg, String myMsg, String response, String functionJson) {
                    try {
                        // The lambda captures this strong reference, so the sink stays reachable
                        // until the posted task has run.
                        EventChannel.EventSink safeEvent = weakEvents.get();
                        if (safeEvent != null) {
                            // 在主线程中处理回调
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    // response is sent as response1 and functionJson as response2;
                                    // renaming a key changes the JSON that Flutter receives.
                                    HashMap<String, String> responseData = new HashMap<>();
                                    responseData.put("aiMsg", aiMsg);
                                    responseData.put("myMsg", myMsg);
                                    responseData.put("response1", response);
                                    responseData.put("response2", functionJson);
                                    // 发送成功响应
                                    safeEvent.success(createrResponse("0", "成功", responseData));
                                } catch (Exception e) {
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            });

        } catch (Exception e) {
            try {
                // Setup failures reach notifyError on the main looper; if posting itself fails,
                // the exception is swallowed.
                new Handler(Looper.getMainLooper()).post(new CallbackRunner(events, 16, e));
            } catch (Exception e1) {
            }
        }
    }
    /**
     * Posted by channelSocket when there is no conversation yet: the code "1" event.
     */
    public static void notifySink(BaiLianUtil util, EventChannel.EventSink events) {
        try {
            // Exceptions thrown by the sink are swallowed here, so they do not propagate out of
            // the posted main-thread task.
            events.success(util.createrResponse("1", "错误: 对话实例为空，请先点击'通讯测试'按钮初始化", null));
        } catch (Exception e) {
        }
    }

    /**
     * Posted by channelSocket when its setup fails: the CHANNEL_SOCKET_ERROR error.
     */
    public static void notifyError(EventChannel.EventSink events, Exception e) {
        try {
            events.error("CHANNEL_SOCKET_ERROR", "Failed to setup channel: " + e.getMessage(), null);
        } catch (Exception e1) {
        }
    }

    public String createrResponse(String code,String msg,Map<String, String> data) {


        // data is null for every status-only reply, for example createrResponse("0", "关闭成功",
        // null). fastjson by default omits null map values, so such a JSON carries only code and
        // msg.
        HashMap<String, Object> response = new HashMap<>();
        try {
            response.put("code", code);
            response.put("msg", msg);
            response.put("data", data);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return JSON.toJSONString(response);
    }
    public void onRequestPermissionsResult(Context context,int requestCode, String[] permissions, int[] grantResults){
        baiLianEntrance.onRequestPermissionsResult(context,requestCode,permissions,grantResults);
    }
}
