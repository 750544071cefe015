// Stand-in for Flutter's BinaryMessenger: an in-process link between the Android side and the
// Dart side, which is played by the start example and the tests. Messages pass as Java objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Handles one message; the reply, if any, goes back through {@code reply}. */
    interface MessageHandler {
        void onMessage(Object message, Reply reply);
    }

    /** Receives the answer to a message. */
    interface Reply {
        void reply(Object reply);
    }

    /** Android side: handles what Dart sends on {@code channel}. */
    void setMessageHandler(String channel, MessageHandler handler);

    /** Android side: sends to Dart's handler of {@code channel}. */
    void send(String channel, Object message, Reply callback);

    /** Dart side: handles what Android sends on {@code channel}. */
    void setDartHandler(String channel, MessageHandler handler);

    /** Dart side: sends to Android's handler of {@code channel}. */
    void sendFromDart(String channel, Object message, Reply callback);
}
