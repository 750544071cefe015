// Stand-in for a minified webview_flutter_android class whose static field d is read only to make
// sure the class is initialised.
package io.flutter.plugins.webviewflutter;

public final class c1 {
    public static int d;

    private c1() {
    }
}
