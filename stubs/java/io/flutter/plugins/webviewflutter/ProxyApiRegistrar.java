// Stand-in for the webview_flutter_android plugin's Pigeon ProxyApi registrar (unnamed in the
// minified code): the messenger and codec its APIs send on.
package io.flutter.plugins.webviewflutter;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

public final class ProxyApiRegistrar {
    private final BinaryMessenger binaryMessenger;
    private final MessageCodec<Object> codec = new MessageCodec<Object>() {
    };

    public ProxyApiRegistrar(BinaryMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    public MessageCodec<Object> getCodec() {
        return codec;
    }
}
