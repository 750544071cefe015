/*
 * Wraps a native conversation engine behind a singleton: a static block loads the JNI library,
 * createConversation creates a native handle and stores the app's callback, and the other public
 * methods forward to native_* calls with that handle. Most forwarding methods first check that the
 * library loaded (else 999999), that a handle exists (else they clear the callback and return 57),
 * and that a callback is set (else they destroy the handle and return 57). The private methods
 * ending in _ are not called from Java here and pass events on to the stored callback. The static
 * stoppingFlag, set by disconnect and by completing or terminating events, makes setAction return
 * 55 until connect or createConversation clears it.
 */
package com.alibaba.ty.conv;

/**
 * 对底层提供的so库进行包装的JAVA类
 */
public class NativeConversation {
    private static final  String TAG = "NativeConversation_JAVA";
    /**
     * False when loadLibrary failed; public methods then return early without touching native
     * code.
     */
    private static boolean soLoadedInThisClassLoader = false;// 底层Native库被加载进本Java类的ClassLoader
    private static NativeConversation conv_ = null;
    /**
     * True makes both setAction overloads return 55; cleared by connect and by a successful
     * createConversation.
     */
    private static boolean stoppingFlag = false;// 设置该标志用于判别是否已经发送过stop命令给用户app
    /**
     * When this is null while a handle exists, the forwarding guards destroy the native session.
     */
    private INativeConvCallback callback = null; // 由用户定义并实现接口的回调函数
    /**
     * Native conversation pointer; 0 means none. Only createConversation sets it non-zero, and the
     * destroy paths reset it to 0.
     */
    private long handle = 0L;

    static {
        try {
            // Any Throwable, such as UnsatisfiedLinkError, is caught so the class still loads
            // without the library.
            System.loadLibrary("conversationjni_public");
            soLoadedInThisClassLoader = true;
        } catch (Throwable e) {
            // ignore throwable，不影响sdk其它功能使用
            soLoadedInThisClassLoader = false;
        }
    }

    // 获取NativeConversation的单件实例
    public synchronized static NativeConversation GetInstance() {
        // Created lazily under the class lock, so concurrent first calls get the same instance.
        if (conv_ == null) {
            conv_ = new NativeConversation();
        }

        return conv_;
    }

    /**
     * 连接远程服务
     *
     * @param url: 连接服务地址
     * @return int: 服务失败错误码
     */
    public synchronized int connect(String url) {
        if (soLoadedInThisClassLoader == false) {
            return 999999;
        }

        if (handle == 0L) {
            callback = null;
            return 57;
        }

        // A live handle without a callback is destroyed here, so createConversation must be called
        // again before any further use.
        if (callback == null) {
            native_destroy_conversation(handle);
            handle = 0L;

            return 57;
        }

        // Cleared before connecting so setAction is accepted on the new connection.
        stoppingFlag = false;
        return native_connect(handle, url);

    }

    /**
     * 创建语音对话实例，注册回调接口，待后续RPC调用
     *
     * @param callback: 注册回调接口
     * @return int 方法调用状态码，0表成功，非0则错误
     */
    public synchronized int createConversation(INativeConvCallback callback) {
        if (soLoadedInThisClassLoader == false) {
            return 999999;
        }
        // The callback is stored before the handle is made, and any earlier handle is destroyed
        // first so this instance keeps one native session.
        this.callback = callback;
        if (handle != 0L) {
            native_destroy_conversation(handle);
        }
        handle = native_create_conversation();

        // If native creation returns 0, the callback is dropped and 57 returned.
        if (handle == 0L) {
            this.callback = null;
            return 57;
        }

        stoppingFlag = false;

        return 0;
    }

    public synchronized int destroyConversation() {
        if (soLoadedInThisClassLoader == false) {
            return 999999;
        }

        // Returns 57 when there was no handle; handle and callback are reset either way.
        int result = 57;
        if (handle != 0L) {
            result = native_destroy_conversation(handle);
        }
        handle = 0L;
        callback = null;
        return result;
    }

    public synchronized int disconnect() {
        if (soLoadedInThisClassLoader == false) {
            return 999999;
        }

        if (handle == 0L) {
            callback = null;
            return 57;
        }

        if (callback == null) {
            native_destroy_conversation(handle);
            handle = 0L;
            return 57;
        }

        // Set before the native call, so setAction is refused with 55 even if native_disconnect
        // returns an error.
        stoppingFlag = true;

        return native_disconnect(handle);
    }

    @Override
    public void finalize() {
        destroyConversation();
    }

    /**
     * 源于底层数据的反馈函数
     *
     * @param state: 反馈状态类型
     * @return String: 回应状态内容
     */
    public synchronized String getParameter(String state) {
        if (soLoadedInThisClassLoader == false) {
            return "";
        }

        // Unlike most forwarders it only checks for a handle, not a callback, and reports failure
        // as an empty string.
        if (handle == 0L) {
            callback = null;
            return "";
        }
        return native_get_parameter(handle, state);
    }

    /**
     * 向底层发送查询语句，由用户程序实现callback并获取
     *
     * @param query: 查询数据内容
     * @return int 方法调用状态码，0表成功，非0则错误
     */
    public synchronized int getResponse(String query) {
        if (soLoadedInThisClassLoader == false) {
            return 999999;
        }

        if (handle == 0L) {
            callback = null;
            return 57;
        }

        if (callback == null) {
            native_destroy_conversation(handle);
            handle = 0L;
            return 57;
        }

        return native_get_response(handle, query);

    }

    /**
     * 获取语音对话实例的状态
     *
     * @param type: 状态码，参考ConvStateType数据类
     * @return state: 语音对话实例状态
     */
    public synchronized int getState(ConvConstants.ConvStateType type) {
        if (soLoadedInThisClassLoader == false) {
            return 999999;
        }

        if (handle == 0L) {
            callback = null;
            return 57;
        }

        if (callback == null) {
            native_destroy_conversation(handle);
            handle = 0L;
            return 57;
        }

        // The enum is turned into an int with ConvStateType.toInt before crossing into native
        // code.
        return native_get_state(handle, ConvConstants.ConvStateType.toInt(type));

    }

    /**
     * 获取对话版本信息
     *
     * @return String version: 版本信息
     */
    public synchronized String getVersion() {
        if (soLoadedInThisClassLoader == false) {
            return "";
        }
        // The handle is passed unchecked and is 0 if no conversation exists.
        return native_get_version(handle);
    }

    /**
     * 若底层数据在前一次请求经过数据交互，则中断以等待新请求
     *
     * @return int 方法调用状态码，0表成功，非0则错误
     */
    public synchronized int interrupt() {
        if (soLoadedInThisClassLoader == false) {
            return 999999;
        }

        if (handle == 0L) {
            callback = null;
            return 57;
        }

        if (callback == null) {
            native_destroy_conversation(handle);
            handle = 0L;
            return 57;
        }

        return native_interrupt(handle);

    }

    /**
     * 向底层数据模块输入语音数据
     *
     * @param buffer: 音频数据缓存区
     * @param length: 音频数据长度
     * @return int 方法调用状态码，0表成功，非0则错误
     */
    public synchronized int sendAudioData(byte[] buffer, int length) {
        if (soLoadedInThisClassLoader == false) {
            return 999999;
        }

        if (handle == 0L) {
            callback = null;
            return 57;
        }

        if (callback == null) {
            native_destroy_conversation(handle);
            handle = 0L;
            return 57;
        }

        return native_send_audio_data(handle, buffer, length);
    }

    /**
     * 向底层提供的参考数据输入的接口
     *
     * @param buf:    参考输入的数据缓存区
     * @param length: 数据缓存区大小
     * @return int 方法调用状态码，0表成功，非0则错误
     */
    public synchronized int sendRefData(byte[] buf, int length) {
        if (soLoadedInThisClassLoader == false) {
            return 999999;
        }

        if (handle == 0L) {
            callback = null;
            return 57;
        }

        if (callback == null) {
            native_destroy_conversation(handle);
            handle = 0L;
            return 57;
        }

        return native_send_ref_data(handle, buf, length);
    }

    public synchronized int sendResponseData(String responseData) {
        if (soLoadedInThisClassLoader == false) {
            return 999999;
        }

        if (handle == 0L) {
            callback = null;
            return 57;
        }

        if (callback == null) {
            native_destroy_conversation(handle);
            handle = 0L;
            return 57;
        }

        return native_send_response_data(handle, responseData);
    }

    /**
     * 设置当前语音对话实例的行为
     *
     * @param action: 行为类型，参考ConvAppAction数据
     * @return int 方法调用状态码，0表成功，非0则错误
     */
    public synchronized int setAction(ConvConstants.ConvAppAction action) {
        if (soLoadedInThisClassLoader == false) {
            return 999999;
        }

        if (handle == 0L) {
            callback = null;
            return 57;
        }

        if (callback == null) {
            native_destroy_conversation(handle);
            handle = 0L;
            return 57;
        }

        // Checked after the handle and callback guards, so those codes take precedence over 55.
        if (stoppingFlag) {
            return 55;
        }

        // Passes null data and length 0 to the same native call the three-argument overload uses.
        return native_set_action(handle, ConvConstants.ConvAppAction.toInt(action), null, 0);
    }

    /**
     * 更新当前语音对话的消息内容
     *
     * @param data: 需要更新的内容
     * @return int 方法调用状态码，0表成功，非0则错误
     */
    public synchronized int updateMessage(String data) {
        if (soLoadedInThisClassLoader == false) {
            return 999999;
        }

        if (handle == 0L) {
            callback = null;
            return 57;
        }

        if (callback == null) {
            native_destroy_conversation(handle);
            handle = 0L;
            return 57;
        }

        return native_update_message(handle, data);
    }

    /**
     * 设置当前语音对话实例的行为，并附带相应数据
     *
     * @param action: 行为类型，参考ConvAppAction数据
     * @return int 方法调用状态码，0表成功，非0则错误
     */
    public synchronized int setAction(ConvConstants.ConvAppAction action, byte[] data, int length) {
        if (soLoadedInThisClassLoader == false) {
            return 999999;
        }

        if (handle == 0L) {
            callback = null;
            return 57;
        }

        if (callback == null) {
            native_destroy_conversation(handle);
            handle = 0L;
            return 57;
        }

        // Same stop check and order as the single-argument overload.
        if (stoppingFlag) {
            return 55;
        }

        return native_set_action(handle, ConvConstants.ConvAppAction.toInt(action), data, length);
    }

    private void onConvConnectionChangedCallback_(int state) {
        if (callback != null) {
            callback.onConvConnectionChangedCallback(state);
        }
    }

    /**
     * 语音对话程序向APP业务代码传输ConvEvent事件类
     *
     * @param event: 传输事件类
     */
    private void onConvEventCallback_(ConvEvent event) {
        if (callback != null) {
            // A completed conversation or a terminate flag sets stoppingFlag before the app sees
            // the event, so setAction calls made inside the callback already get 55.
            if (event.getEventType() == ConvConstants.ConvEventType.EVENT_CONVERSATION_COMPLETED) {
                stoppingFlag = true;
            }
            if (event.getTerminate() == true) {
                stoppingFlag = true;
            }

            callback.onConvEventCallback(event);
        }
    }

    /**
     * 向APP代码传送音量分贝值
     *
     * @param channelCount: 音频通道
     * @param decibel:      分贝值
     */
    private void onConvSoundLevelCallback_(int channelCount, float decibel) {
        if (callback != null) {
            callback.onConvSoundLevelCallback(channelCount, decibel);
        }
    }

    /**
     * 底层需要发送的数据，由JNI传回
     *
     * @param data: 发送的数据
     */
    private int onConvDataSendCallback_(byte[] data, int outputDuration, int soundLevel, int speechDuration) {
        // Gives 0 when no callback is registered; otherwise the callback's own result is returned.
        int ret = 0;
        if (callback != null) {
            ret = callback.onConvDataSendCallback(data, outputDuration, soundLevel, speechDuration);
        }
        return ret;
    }

    /**
     * 底层数据返回时的数据，由JNI传回
     *
     * @param data: 返回的数据
     * @return resultCode
     */
    private int onConvDataReceivedCallback_(byte[] data) {
        // Gives 0 when no callback is registered; otherwise the callback's own result is returned.
        int ret = 0;
        if (callback != null) {
            ret = callback.onConvDataReceivedCallback(data);
        }
        return ret;
    }

    /**
     * 底层状态改变后的回调方法
     *
     * @param status: 当前状态
     */
    private void onConvStateChangedCallback_(int status) {
        if (callback != null) {
            callback.onConvStateChangedCallback(status);
        }
    }

    /**
     * 底层网络状态回调函数
     */
    private void onConvNetworkEventCallback_(ConvEvent event, int a, int b) {
        if (callback != null) {
            callback.onConvNetworkEventCallback(event, a, b);
        }
    }

    /**
     * 底层埋点数据回调函数
     */
    private void onConvEventTrackCallback_(int level, String logMessage) {
        if (callback != null) {
            callback.onConvEventTrackCallback(level, logMessage);
        }
    }

    private void onConvRequestCallback_(ConvEvent event) {
        if (callback != null) {
            callback.onConvRequestCallback(event);
        }
    }

    /**
     * connect server url
     *
     * @return conv errcode
     */
    private native int native_connect(long ptr, String url);
    /**
     * A result of 0 is treated by createConversation as a failed creation.
     */
    private native long native_create_conversation();
    private native int native_destroy_conversation(long ptr);
    private native int native_disconnect(long ptr);
    private native String native_get_parameter(long ptr, String state);


    private native int native_get_response(long ptr, String query);
    private native int native_get_state(long ptr, int state);
    private native int native_send_response_data(long ptr, String data);
    private native int native_send_ref_data(long ptr, byte[] data, int length);
    private native int native_send_audio_data(long ptr, byte[] data, int length);
    private native int native_set_action(long ptr, int action, byte[] data, int length);

    private native String native_get_version(long ptr);
    private native int native_update_message(long ptr, String query);
    private native int native_interrupt(long ptr);

}
