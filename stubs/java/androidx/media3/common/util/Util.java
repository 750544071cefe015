// Stand-in for Media3's Util: only b, the minified lambda that passes a finished input future's
// outcome on to the output future.
package androidx.media3.common.util;

import com.google.common.util.concurrent.B_2;
import com.google.common.util.concurrent.u_2;

public final class Util {

    public static void b(B_2 output, u_2 input) {
        output.setFuture(input);
    }
}
