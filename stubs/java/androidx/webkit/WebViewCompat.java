// Stand-in for androidx.webkit.WebViewCompat: only d, the minified lambda that hands the start-up
// result to the caller's callback.
package androidx.webkit;

public final class WebViewCompat {

    public interface WebViewStartUpCallback {
        void onSuccess(WebViewStartUpResult result);
    }

    public static void d(WebViewStartUpCallback callback, WebViewStartUpResult result) {
        callback.onSuccess(result);
    }
}
