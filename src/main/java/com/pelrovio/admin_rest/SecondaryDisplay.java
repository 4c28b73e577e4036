/*
 * Shows a full-screen web page on the first presentation-category display and keeps it in step
 * with display events and saved settings. A display listener runs on a main-looper handler and
 * calls refresh for every event. Refresh resolves the URL from shared preferences and closes the
 * current presentation if its display or URL no longer match; if they still match, it only pushes
 * a new scale. The presentation holds a WebView that counts page starts and swaps in a retrying
 * placeholder on load failures, plus a remote-assistance overlay. start must run before anything
 * is shown, and release undoes it.
 */
package com.pelrovio.admin_rest;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

final class SecondaryDisplay implements DisplayManager.DisplayListener {
    private final Activity activity;
    private final DisplayManager displays;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CustomerPresentation presentation;
    /**
     * started gates refresh; remoteAssistActive is kept so a newly created presentation picks up
     * the current assistance state right after it is shown.
     */
    private boolean started, remoteAssistActive;

    SecondaryDisplay(Activity activity) {
        this.activity = activity;
        displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    /**
     * Gives null unless the presentation is showing on a display that is still valid, so callers
     * never get the window of a dismissed or detached presentation.
     */
    Window remoteAssistWindow() {
        return presentation != null && presentation.isShowing()
                && presentation.getDisplay().isValid() ? presentation.getWindow() : null;
    }
    WebView remoteAssistWebView() { return remoteAssistWindow() == null ? null : presentation.web; }
    /**
     * Gives -1 without a presentation, otherwise the count of onPageStarted calls, so a caller can
     * spot a new navigation by comparing two readings.
     */
    int remoteAssistNavigation() { return presentation == null ? -1 : presentation.navigation; }

    void setRemoteAssistActive(boolean active) {
        remoteAssistActive = active;
        if (presentation != null) presentation.showAssist(active);
    }

    void start() {
        if (displays == null) return;
        // Registering only once avoids duplicate callbacks when start is called again, while
        // refresh still runs on every call.
        if (!started) { displays.registerDisplayListener(this, handler); started = true; }
        refresh();
    }

    private void refresh() {
        if (!started) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String url = SecondaryDisplayUrl.resolve(
                prefs.getString(SecondaryDisplayUrl.MODE_KEY, ""),
                prefs.getString(SecondaryDisplayUrl.SERVER_URL_KEY, ""),
                prefs.getString(SecondaryDisplayUrl.KEY, ""),
                prefs.getString(SecondaryDisplayUrl.RESTAURANT_ID_KEY, ""));
        // An empty URL makes the next step close any open presentation and the later check skip
        // creating one.
        if (EdgeConnection.privateMode(activity)) url = ""; // Private mode: no customer screen
        Display[] found = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        Display display = found.length == 0 ? null : found[0];
        // Example: showing URL A on display 2, the settings change to URL B; startUrl no longer
        // matches, so the presentation is closed and a new one for B is built below.
        if (presentation != null && (display == null || url.isEmpty()
                || presentation.getDisplay().getDisplayId() != display.getDisplayId()
                || !presentation.startUrl.equals(url))) close();
        // Same display and same URL: the page is kept, and setUiScale returns early when the scale
        // has not changed.
        if (presentation != null) {
            presentation.setUiScale(densityScale(display));
            return;
        }
        if (display == null || url.isEmpty()) return;
        CustomerPresentation candidate = new CustomerPresentation(activity, display, url, densityScale(display));
        // A dismiss from outside, such as display removal, leaves candidate current, so it is
        // cleared and a refresh is posted to try again. close() nulls the field first, so its own
        // dismiss skips this.
        candidate.setOnDismissListener(dialog -> {
            candidate.dispose();
            if (presentation == candidate) {
                presentation = null;
                if (started) handler.post(this::refresh);
            }
        });
        try {
            presentation = candidate;
            // show runs onCreate, which builds the WebView and the indicator. showAssist must come
            // after it, because before that assist is null and the call does nothing.
            candidate.show();
            candidate.showAssist(remoteAssistActive);
            Log.i("OpenPOSDisplay", "Customer screen started displayId=" + display.getDisplayId());
        } catch (WindowManager.InvalidDisplayException error) {
            // The WebView is destroyed and the field cleared, so a presentation that never showed
            // is not kept as current.
            candidate.dispose();
            presentation = null;
            Log.w("OpenPOSDisplay", "Display removed before show", error);
        }
    }

    /**
     * Runs the full refresh, whose branch for a kept presentation applies the newly computed
     * density scale.
     */
    void applyDensity() { refresh(); }

    private float densityScale(Display display) {
        return UiDensityHost.webScale(activity, "ui_density_dpi_secondary", display, "secondary");
    }

    /**
     * presentation is nulled before dismiss so the dismiss listener's identity check fails and
     * posts no refresh. The listener's extra dispose call is harmless because dispose nulls web.
     */
    private void close() {
        if (presentation != null) {
            CustomerPresentation old = presentation;
            presentation = null;
            old.dismiss();
            old.dispose();
        }
    }

    void release() {
        // Unregistering before close, and clearing started, keeps the dismiss listener and display
        // events from starting a new presentation.
        if (started) { displays.unregisterDisplayListener(this); started = false; }
        close();
    }
    /**
     * Each display event, whatever its id, reruns the whole refresh.
     */
    @Override public void onDisplayAdded(int id) { refresh(); }
    @Override public void onDisplayRemoved(int id) { refresh(); }
    @Override public void onDisplayChanged(int id) { refresh(); }

    private static final class CustomerPresentation extends Presentation {
        final String startUrl;
        private DensityWebView web;
        private RemoteAssistIndicator assist;
        private float uiScale;
        private int navigation;

        CustomerPresentation(Context context, Display display, String url, float scale) {
            super(context, display);
            startUrl = url;
            uiScale = scale;
        }

        void setUiScale(float scale) {
            // Exact float comparison; only a changed value touches the views.
            if (scale == uiScale) return;
            uiScale = scale;
            applyUiScale();
        }

        private void applyUiScale() {
            if (web != null) web.setUiScale(uiScale);
            if (assist != null) {
                // At scale 1 the text is 12 sp; otherwise it is set in pixels, e.g. scaledDensity
                // 2 and uiScale 1.5 give 12 × 2 × 1.5 = 36 px.
                if (uiScale == 1f) assist.setTextSize(12);
                else assist.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        12 * getContext().getResources().getDisplayMetrics().scaledDensity * uiScale);
            }
        }

        void showAssist(boolean active) {
            if (assist != null) {
                assist.update(NativeRemoteAssistController.code(),
                        "Remote assistance · 远程协助中", active);
                assist.setVisibility(active ? View.VISIBLE : View.GONE);
            }
        }

        @Override protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Not cancelable, so the back key cannot dismiss the customer screen.
            setCancelable(false);
            web = new DensityWebView(getContext());
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            EdgeConnection.installMode(web, getContext());
            s.setDomStorageEnabled(true);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            s.setAllowFileAccess(false); s.setAllowContentAccess(false);
            web.setWebViewClient(new WebViewClient() {
                final WebLoadRecovery recovery = new WebLoadRecovery();
                @SuppressWarnings("deprecation")
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true blocks the navigation; any URL that normalize rejects (not
                    // http or https, no host, or with user info) is blocked, and the rest load in
                    // this WebView.
                    return SecondaryDisplayUrl.normalize(url).isEmpty();
                }
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }
                @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                    // Counted per page start; remoteAssistNavigation reads this value.
                    navigation++;
                    recovery.pageStarted(url);
                }
                @Override public void onPageFinished(WebView view, String url) {
                    recovery.pageFinished(url);
                }
                private void retryPage(WebView view) {
                    String url = recovery.pendingUrl();
                    // With no pending URL from the recovery helper, there is nothing to retry and
                    // the error page stays.
                    if (url == null) return;
                    // The placeholder page calls location.replace on the URL encoded by scriptUrl
                    // after 5000 ms. replace keeps the placeholder out of the back history.
                    view.loadDataWithBaseURL(null,
                            "<html><meta name='viewport' content='width=device-width'>" +
                            "<body style='background:#fff8ef;text-align:center;padding:10%;font:24px sans-serif'>" +
                            "<h1>OpenPOS</h1><p>Connecting customer display…</p>" +
                            "<script>setTimeout(function(){location.replace(" + WebLoadRecovery.scriptUrl(url) +
                            ")},5000)</script></body></html>", "text/html", "UTF-8", null);
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                      WebResourceError e) {
                    if (recovery.networkFailed(request.isForMainFrame(), request.getMethod(),
                            e.getErrorCode(), request.getUrl().toString(),
                            EdgeConnection.isLocalUrl(request.getUrl().toString()),
                            e.getDescription())) retryPage(view);
                }
                @SuppressWarnings("deprecation")
                @Override public void onReceivedError(WebView view, int code, String description,
                                                      String url) {
                    // This older callback acts only below API 23, where the request-based one is
                    // not delivered; such errors are treated as main-frame GET requests.
                    if (Build.VERSION.SDK_INT < 23
                            && recovery.networkFailed(true, "GET", code, url,
                            EdgeConnection.isLocalUrl(url), description)) retryPage(view);
                }
                @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                          WebResourceResponse response) {
                    // HTTP status errors go through the same retry page when the recovery helper
                    // judges the failure worth retrying.
                    if (recovery.httpFailed(request.isForMainFrame(), request.getMethod(),
                            response.getStatusCode(), request.getUrl().toString()))
                        retryPage(view);
                }
            });
            FrameLayout root = new FrameLayout(getContext());
            root.addView(web, new FrameLayout.LayoutParams(-1, -1));
            // Tapping the indicator calls NativeRemoteAssistController.showCurrentPanel.
            assist = new RemoteAssistIndicator(getContext(), NativeRemoteAssistController::showCurrentPanel);
            assist.update(NativeRemoteAssistController.code(),
                    "Remote assistance · 远程协助中", true);
            // The overlay starts hidden and becomes visible only through showAssist(true).
            assist.setVisibility(View.GONE);
            root.addView(assist, new FrameLayout.LayoutParams(-1, -1));
            // A scale other than 1 set at construction is applied here, once the views it needs
            // exist.
            if (uiScale != 1f) applyUiScale();
            setContentView(root);
            getWindow().setLayout(-1, -1);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            web.loadUrl(startUrl);
        }

        void dispose() {
            // Nulling web makes a second dispose do nothing and makes applyUiScale skip the
            // destroyed view.
            if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        }
    }
}
