// Stand-in for a minified webview_flutter_android class whose static field c is read only to make
// sure the class is initialised.
package io.flutter.plugins.webviewflutter;

public final class W0_2 {
    public static int c;

    private W0_2() {
    }
}
