package com.pelrovio.admin_rest;

import org.json.JSONObject;

/** Pure page-load state tracking for retrying failed remote loads. */
final class WebLoadRecovery {
    private String pendingUrl;
    private boolean failed;

    static boolean isRemoteUrl(String url) {
        return url != null && (url.regionMatches(true, 0, "https://", 0, 8)
                || url.regionMatches(true, 0, "http://", 0, 7));
    }

    /** A newer remote document gets a clean slate before navigation completes or fails. */
    void pageStarted(String url) {
        // Non-remote starts, such as an error page, keep the failure flag so the retry survives.
        if (isRemoteUrl(url)) failed = false;
    }

    /** Retry main-frame reads only after the browser reports a connection-level failure. */
    boolean networkFailed(boolean mainFrame, String method, int code, String url) {
        // Only idempotent main-frame GETs are retried; subresource errors never mark the page
        // failed.
        return mainFrame && "GET".equalsIgnoreCase(method) && (code == -8
                || code == -7 || code == -6 || code == -2) && loadFailed(url);
    }

    /**
     * Also treats Chromium's CONNECT tunnel/proxy failure messages as recoverable when they arrive
     * with generic error codes.
     */
    boolean networkFailed(boolean mainFrame, String method, int code, String url,
                          boolean descriptionAvailable, CharSequence description) {
        // The description check only applies when the platform can supply one; otherwise this
        // falls back to the code-only rule.
        boolean chromiumTunnelFailure = descriptionAvailable && mainFrame && "GET".equalsIgnoreCase(method)
                && (code == -1 || code == -6 || code == -5 || code == -11)
                && ("net::ERR_TUNNEL_CONNECTION_FAILED".contentEquals(description == null ? "" : description)
                || "net::ERR_PROXY_CONNECTION_FAILED".contentEquals(description == null ? "" : description));
        // If it is not a tunnel failure, the shorter overload still gets to classify the code.
        return chromiumTunnelFailure ? loadFailed(url) : networkFailed(mainFrame, method, code, url);
    }

    /** Only server errors (5xx) are treated as recoverable. */
    boolean httpFailed(boolean mainFrame, String method, int status, String url) {
        return mainFrame && "GET".equalsIgnoreCase(method) && status >= 500 && loadFailed(url);
    }

    private boolean loadFailed(String url) {
        if (!isRemoteUrl(url)) return false;
        pendingUrl = url;
        failed = true;
        return true;
    }

    /** A later successful remote load supersedes an older failed URL; about/local pages do not. */
    void pageFinished(String url) {
        // Once a failure is recorded, a finished load doesn't clear the URL; only pageStarted on a
        // remote URL resets the flag.
        if (!failed && isRemoteUrl(url)) pendingUrl = null;
    }

    /**
     * Gives a URL only while a failure is outstanding, so each failure is retried at most once per
     * reset.
     */
    String retryOnResume() { return failed ? pendingUrl : null; }

    String pendingUrl() { return pendingUrl; }

    void restore(String url) {
        // Restoring a non-remote URL is ignored, so saved state can't queue a local or about page
        // for retry.
        if (!isRemoteUrl(url)) return;
        pendingUrl = url;
        failed = true;
    }

    /** JSON string escaping protects the WebView script even when the URL contains quotes. */
    static String scriptUrl(String url) {
        return JSONObject.quote(url).replace("<", "\\u003c");
    }
}
