// Stand-in for androidx.webkit's WebViewCompat (Google Maven only); unreachable while WebViewFeature reports no support.
package androidx.webkit;

import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {
    private WebViewCompat() {}

    public interface ScriptHandler {
        void remove();
    }

    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        throw new UnsupportedOperationException("DOCUMENT_START_SCRIPT is not supported");
    }
}
