// Stand-in for the webview_flutter_android plugin's Pigeon JavaScriptChannel API (minified to X_2):
// it holds the registrar whose messenger and codec postMessage uses.
package io.flutter.plugins.webviewflutter;

public final class X_2 {
    public final ProxyApiRegistrar a;

    public X_2(ProxyApiRegistrar a) {
        this.a = a;
    }
}
