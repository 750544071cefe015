// Stand-in for the webview_flutter_android plugin's JavaScriptChannel (minified to y_2): the object
// a page's JavaScript posts messages to; each goes to Dart from the main thread through its API b.
package io.flutter.plugins.webviewflutter;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import app.dispatch.CallbackRunner;

public final class y_2 {
    public final X_2 b;

    public y_2(X_2 b) {
        this.b = b;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        new Handler(Looper.getMainLooper()).post(new CallbackRunner(this, 18, message));
    }
}
