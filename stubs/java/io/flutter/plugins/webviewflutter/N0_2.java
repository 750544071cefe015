// Stand-in for the webview_flutter_android plugin's minified Pigeon reply lambdas: each takes the
// reply of a Dart call, which the plugin does not use, and returns Unit as a Kotlin reply lambda does.
package io.flutter.plugins.webviewflutter;

import kotlin.Result;
import kotlin.Unit;

public final class N0_2 {
    private N0_2() {
    }

    public static Object c(Result reply) {
        return Unit.INSTANCE;
    }

    public static Object d(Result reply) {
        return Unit.INSTANCE;
    }

    public static Object e(Result reply) {
        return Unit.INSTANCE;
    }

    public static Object g(Result reply) {
        return Unit.INSTANCE;
    }

    public static Object h(Result reply) {
        return Unit.INSTANCE;
    }

    public static Object i(Result reply) {
        return Unit.INSTANCE;
    }

    public static Object j(Result reply) {
        return Unit.INSTANCE;
    }
}
