// Stand-in for Media3's Util: only b, the minified lambda that passes a finished input future's
// outcome on to the output future.
package androidx.media3.common.util;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public final class Util {

    public static void b(SettableFuture<Object> output, ListenableFuture<?> input) {
        output.setFuture(input);
    }
}
