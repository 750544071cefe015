// Stand-in for androidx.webkit.WebViewStartUpResult: the outcome of WebView's start-up, passed on
// untouched to the start-up callback.
package androidx.webkit;

public final class WebViewStartUpResult {
}
