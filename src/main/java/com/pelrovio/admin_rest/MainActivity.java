package com.pelrovio.admin_rest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.valnetia.roamreaderunifiedapi.DeviceManager;

import org.json.JSONObject;

/**
 * Hosts the web POS page that StartupActivity opens (extras "url" and "firstPage"), with the page
 * objects OpenPOSLocalMode and OpenPOSRemoteAssist.
 */
public class MainActivity extends Activity implements RemoteAssistBridge.Host {
    private static final String TAG = "MainActivity";
    /** Host whose pages (and subdomains) receive the remote-assist nonce. */
    private static final String CAPS_ANCHOR = "staging.kiosk.example";

    WebView wv;
    private RemoteAssistBridge remoteAssist;
    private SecondaryDisplay secondary;
    private final RemoteAssist.RendererWatchdog watchdog = new RemoteAssist.RendererWatchdog();
    private boolean destroyed;
    /** The card reader this page is connected to (set when the page connects it), and its generation. */
    private DeviceManager reader;
    private long readerGeneration;
    /** A payment or reader search is running. */
    private boolean readerBusy;
    private long lastReaderActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DensityWebView web = new DensityWebView(this);
        wv = web;
        FrameLayout root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new PageClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            web.setWebViewRenderProcessClient(new RendererClient());
        }

        MobySession.paymentHost(this);
        EdgeConnection.businessOpened();
        EdgeConnection.installMode(web, this);
        remoteAssist = new RemoteAssistBridge(this, web, this);
        web.addJavascriptInterface(remoteAssist, RemoteAssist.JS_NAME);
        devices = new DeviceBridge(this, web);
        web.addJavascriptInterface(devices, DeviceBridge.JS_NAME);
        ImeViewport.install(this, root);
        secondary = new SecondaryDisplay(this);
        secondary.start();
        applyDensity();

        load(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        load(intent);
    }

    /** Loads the url extra, if any; a notification tap without one keeps the current page. */
    private void load(Intent intent) {
        String url = intent == null ? null : intent.getStringExtra("url");
        if (url == null || url.isEmpty()) return;
        wv.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EdgeConnection.resumed(this, null);
        wv.onResume();
        MobyFirmwarePrompt.resumed(this);
        applyDensity();
        devices.resumed();
    }

    @Override
    protected void onPause() {
        EdgeConnection.paused(this);
        MobyFirmwarePrompt.paused(this);
        devices.paused();
        wv.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (wv != null && wv.canGoBack()) wv.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        if (remoteAssist != null) {
            remoteAssist.release();
            remoteAssist = null;
        }
        EdgeConnection.businessClosed();
        devices.release();
        secondary.release();
        dropReader();
        if (wv != null) {
            ((ViewGroup) wv.getParent()).removeView(wv);
            wv.destroy();
        }
        super.onDestroy();
    }

    /** Evaluates a script in the page on the UI thread; callers may be on any thread. */
    void runJS(final String script) {
        runOnUiThread(() -> {
            if (destroyed || wv == null) return;
            wv.evaluateJavascript(script, null);
        });
    }

    // ---- page device bridge (DeviceBridge) ----

    private DeviceBridge devices;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!devices.activityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Applies the density settings to the page and the customer display. */
    void applyDensity() {
        ((DensityWebView) wv).setUiScale(UiDensityHost.webScale(this, UiDensity.PRIMARY_KEY,
                getWindowManager().getDefaultDisplay(), "primary"));
        secondary.applyDensity();
    }

    /** The reader payments use, or null while none is connected. */
    DeviceManager paymentReader() {
        return reader;
    }

    void paymentRunning(boolean running) {
        readerBusy = running;
    }

    private final class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            devices.pageStarted(url);
            if (remoteAssist != null) remoteAssist.onMainFrameNavigation();
            NativeRemoteAssistController.pageNavigated(MainActivity.this);
            // A HOME reload carries the _homelock signal; loading it ends the pending state.
            if (url != null && url.contains(HomeLock.SIGNAL_PARAM)) HomeLock.setPending(MainActivity.this, false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            devices.pageFinished(url);
            EdgeConnection.injectMode(view, MainActivity.this);
            publishCaps();
            NativeRemoteAssistController.pageFinished(MainActivity.this);
        }

        @Override
        public void onReceivedError(WebView view, android.webkit.WebResourceRequest request,
                                    android.webkit.WebResourceError error) {
            devices.loadFailed(false, request.isForMainFrame(), request.getMethod(), error.getErrorCode(),
                    request.getUrl().toString(), error.getDescription());
        }

        @Override
        public void onReceivedHttpError(WebView view, android.webkit.WebResourceRequest request,
                                        android.webkit.WebResourceResponse response) {
            devices.loadFailed(true, request.isForMainFrame(), request.getMethod(), response.getStatusCode(),
                    request.getUrl().toString(), null);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
            Log.w(TAG, "renderer gone, restarting");
            restartApp();
            return true;
        }
    }

    /** Ends a renderer that stays unresponsive while a remote-assist session has armed the watchdog. */
    private final class RendererClient extends android.webkit.WebViewRenderProcessClient {
        @Override
        public void onRenderProcessUnresponsive(WebView view, android.webkit.WebViewRenderProcess process) {
            if (process != null && watchdog.shouldTerminate(SystemClock.elapsedRealtime(), true)) {
                process.terminate();
            }
        }

        @Override
        public void onRenderProcessResponsive(WebView view, android.webkit.WebViewRenderProcess process) {
            watchdog.noteResponsive();
        }
    }

    /** Tells the page its shell capabilities; only the trusted support page gets the nonce. */
    private void publishCaps() {
        if (remoteAssist == null) return;
        try {
            JSONObject caps = new JSONObject().put(RemoteAssist.CAP_KEY, true);
            devices.caps(caps);
            String plain = caps.toString();
            String trusted = new JSONObject(plain).put(RemoteAssist.CAP_NONCE_KEY, remoteAssist.nonce()).toString();
            runJS(RemoteAssist.capsInjectionJs(CAPS_ANCHOR, plain, trusted));
        } catch (Exception ignored) {
        }
    }

    // ---- card reader ----

    /** Every reader response or progress during a payment counts as reader activity. */
    void noteMobyTxnActivity() {
        lastReaderActivity = SystemClock.elapsedRealtime();
    }

    /** A payment could not send its command: the page hears of a reader error. */
    void onCardinputAborted(String reason) {
        Log.w(TAG, "card input aborted: " + reason);
        readerBusy = false;
        runJS("try{_worldPayCardData_callback(`{\"ErrorCode\":\"CardReaderError\"}`)}catch(e){}");
    }

    /** The reader vanished during a payment: drop it so the next use connects afresh. */
    void onReaderLostDuringTransaction(String reason) {
        Log.w(TAG, "reader lost: " + reason);
        readerBusy = false;
        dropReader();
    }

    /** Maintenance may take the reader only while no payment or search runs. */
    boolean pauseMobyForMaintenance() {
        if (readerBusy) return false;
        dropReader();
        return true;
    }

    boolean firmwarePromptConnected(DeviceManager m, long generation) {
        return m != null && m == reader && generation == readerGeneration;
    }

    boolean firmwarePromptIdle() {
        return !readerBusy;
    }

    /** After an automatic update the old connection is stale; the next reader use reconnects. */
    void resumeAfterFirmwareUpdate() {
        dropReader();
    }

    private void dropReader() {
        readerGeneration++;
        if (reader == null) return;
        reader = null;
        MobySession.release(this, null);
    }

    // ---- remote assistance ----

    void nativeRemoteAssistChanged() {
        publishCaps();
    }

    void publishRemoteAssistUiState() {
        runJS("try{window.dispatchEvent(new CustomEvent('openposRemoteAssistState',{detail:"
                + NativeRemoteAssistController.uiState() + "}))}catch(e){}");
    }

    void showSecondaryRemoteAssist(boolean show) {
        if (secondary != null) secondary.setRemoteAssistActive(show);
    }

    Window remoteAssistSecondaryWindow() {
        return secondary == null ? null : secondary.remoteAssistWindow();
    }

    WebView remoteAssistSecondaryWebView() {
        return secondary == null ? null : secondary.remoteAssistWebView();
    }

    int remoteAssistSecondaryNavigation() {
        return secondary == null ? -1 : secondary.remoteAssistNavigation();
    }

    /** Restarts the shell from the start screen in a fresh task. */
    @Override
    public void restartApp() {
        Intent intent = new Intent(this, StartupActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void setRemoteAssistSessionActive(boolean active) {
        watchdog.setSessionActive(active, SystemClock.elapsedRealtime());
        showSecondaryRemoteAssist(active);
    }

    /** Relays the shell update check to the page, which runs the shell updater. */
    @Override
    public void shellUpdateCheck() {
        runJS("try{window.dispatchEvent(new CustomEvent('shellUpdate',{detail:{cmd:'check'}}))}catch(e){}");
    }
}
