// Stand-in for Flutter's DartExecutor: the engine's messenger. Each message is handed to the
// other side's handler of its channel at once, on the sending thread; a message for a channel
// with no handler is answered with null, as Flutter does.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MessageHandler> androidHandlers = new ConcurrentHashMap<>();
    private final Map<String, MessageHandler> dartHandlers = new ConcurrentHashMap<>();

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        androidHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, Object message, Reply callback) {
        deliver(dartHandlers.get(channel), message, callback);
    }

    @Override
    public void setDartHandler(String channel, MessageHandler handler) {
        dartHandlers.put(channel, handler);
    }

    @Override
    public void sendFromDart(String channel, Object message, Reply callback) {
        deliver(androidHandlers.get(channel), message, callback);
    }

    private static void deliver(MessageHandler handler, Object message, Reply callback) {
        if (handler != null) {
            handler.onMessage(message, callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }
}
