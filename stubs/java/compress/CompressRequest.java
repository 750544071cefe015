// Stand-in for flutter_image_compress's per-call handler: the Flutter method call with its
// arguments, and the reply with the compressed bytes (or null) to the call's result.
package compress;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class CompressRequest {
    public final MethodCall call;
    private final MethodChannel.Result result;

    public CompressRequest(MethodCall call, MethodChannel.Result result) {
        this.call = call;
        this.result = result;
    }

    public void reply(byte[] bytes) {
        result.success(bytes);
    }
}
