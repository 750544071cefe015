// Stand-in for Flutter's MessageCodec: messages pass as Java objects in the stand-in messenger,
// so no encoding is done and the codec only names the message type.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
