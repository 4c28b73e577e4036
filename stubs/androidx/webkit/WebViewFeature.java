// Stand-in for androidx.webkit's WebViewFeature (Google Maven only): no optional WebView feature is reported.
package androidx.webkit;

public final class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
    public static final String PROXY_OVERRIDE = "PROXY_OVERRIDE";
    public static final String PROXY_OVERRIDE_REVERSE_BYPASS = "PROXY_OVERRIDE_REVERSE_BYPASS";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        // Always false; the library asks the installed WebView.
        return false;
    }
}
