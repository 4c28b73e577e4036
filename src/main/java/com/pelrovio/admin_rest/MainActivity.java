/*
 * Hosts the POS WebView and ties its lifecycle to the page bridges, the customer display and the
 * card reader. onCreate configures the WebView, registers RemoteAssistBridge and DeviceBridge as
 * page objects and starts the secondary display before loading the intent's URL, because page
 * callbacks call those objects. Card readers go through a recovery loop on readerHandler: it
 * searches, opens the first device found, inspects its firmware and only then lets paymentReader
 * hand it out. readerGeneration and searchGeneration are bumped whenever a reader is dropped or a
 * search stopped, so late callbacks from an abandoned open or search do nothing. During a payment,
 * checkCollect watches for reader silence or a vanished USB session and restarts recovery.
 */
package com.pelrovio.admin_rest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hosts the web POS page that StartupActivity opens (extras "url" and "firstPage"), with the page
 * objects OpenPOSLocalMode and OpenPOSRemoteAssist.
 */
public class MainActivity extends Activity implements RemoteAssistBridge.Host {
    private static final String TAG = "MainActivity";
    /** Host whose pages (and subdomains) receive the remote-assist nonce. */
    private static final String CAPS_ANCHOR = "staging.kiosk.example";

    /**
     * Always a DensityWebView; applyDensity casts it.
     */
    WebView wv;
    private RemoteAssistBridge remoteAssist;
    private SecondaryDisplay secondary;
    /**
     * Armed and disarmed through setRemoteAssistSessionActive; RendererClient asks it whether to
     * end an unresponsive renderer.
     */
    private final RemoteAssist.RendererWatchdog watchdog = new RemoteAssist.RendererWatchdog();
    /**
     * Set first in onDestroy, so runJS tasks and recovery runs that arrive later do nothing.
     */
    private boolean destroyed;
    /** The card reader this page is connected to (set when the page connects it), and its generation. */
    private DeviceManager reader;
    /**
     * Bumped by every openReader and dropReader; reader callbacks compare the value they captured
     * and ignore themselves once it moved.
     */
    private long readerGeneration;
    /** The inspection of the connected reader has answered: payments may use it. */
    private boolean readerInspected;
    /** A payment or reader search is running. */
    private boolean readerBusy;
    /**
     * elapsedRealtime of the last reader response during a payment; checkCollect measures silence
     * from it.
     */
    private long lastReaderActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A DensityWebView so applyDensity can set its UI scale.
        DensityWebView web = new DensityWebView(this);
        wv = web;
        FrameLayout root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings settings = web.getSettings();
        // JavaScript is needed for the page objects registered below and for runJS.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new PageClient());
        // The renderer client exists only from API 29, so older devices have no
        // unresponsive-renderer handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            web.setWebViewRenderProcessClient(new RendererClient());
        }

        MobySession.paymentHost(this);
        EdgeConnection.businessOpened();
        EdgeConnection.installMode(web, this);
        remoteAssist = new RemoteAssistBridge(this, web, this);
        web.addJavascriptInterface(remoteAssist, RemoteAssist.JS_NAME);
        // Assigned before load() because PageClient callbacks call devices as soon as the page
        // starts.
        devices = new DeviceBridge(this, web);
        web.addJavascriptInterface(devices, DeviceBridge.JS_NAME);
        ImeViewport.install(this, root);
        secondary = new SecondaryDisplay(this);
        secondary.start();
        // Runs after secondary is created, since applyDensity also updates the customer display.
        applyDensity();

        load(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent from now on.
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
        // recoverReader reads visible through shouldFlagSilentCancel.
        visible = true;
        EdgeConnection.resumed(this, null);
        wv.onResume();
        MobyFirmwarePrompt.resumed(this);
        applyDensity();
        devices.resumed();
        // Self checkout ("1", or "2" as SettingsActivity reads it) keeps the POS page pinned.
        String selfCheckout = PreferenceManager.getDefaultSharedPreferences(this).getString("selfCheckoutMode_type", "");
        if ("1".equals(selfCheckout) || "2".equals(selfCheckout)) startLockTask();
        // The reader of card_reader_type is opened through the recovery search until one is connected.
        if (reader == null) startReaderRecovery();
    }

    @Override
    protected void onPause() {
        // Cleared before the bridges pause, so a recovery run during pause already sees the
        // activity hidden.
        visible = false;
        EdgeConnection.paused(this);
        MobyFirmwarePrompt.paused(this);
        devices.paused();
        wv.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when none is left.
        if (wv != null && wv.canGoBack()) wv.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Recovery stops before the reader is dropped, so no run starts a new search during
        // teardown.
        stopReaderRecovery();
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
        // destroyed is checked when the task runs, not when it is posted, so a script queued
        // before onDestroy but run after it is dropped.
        runOnUiThread(() -> {
            if (destroyed || wv == null) return;
            wv.evaluateJavascript(script, null);
        });
    }

    // ---- page device bridge (DeviceBridge) ----

    private DeviceBridge devices;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // DeviceBridge answers only its own QR request code; other results go to the default
        // handling.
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

    /** The reader payments use, or null while none is connected and inspected. */
    DeviceManager paymentReader() {
        // Null until the firmware inspection of the open reader has answered; DeviceBridge treats
        // null as "no reader".
        return readerInspected ? reader : null;
    }

    void paymentRunning(boolean running) {
        // readerBusy blocks pauseMobyForMaintenance and keeps checkCollect rescheduling itself.
        readerBusy = running;
    }

    private final class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The bridge's load recovery and remote assist hear of every main-frame navigation
            // before the page runs.
            devices.pageStarted(url);
            if (remoteAssist != null) remoteAssist.onMainFrameNavigation();
            NativeRemoteAssistController.pageNavigated(MainActivity.this);
            // A HOME reload carries the _homelock signal; loading it ends the pending state.
            if (url != null && url.contains(HomeLock.SIGNAL_PARAM)) HomeLock.setPending(MainActivity.this, false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            devices.pageFinished(url);
            // The mode script goes in before the capabilities are published.
            EdgeConnection.injectMode(view, MainActivity.this);
            publishCaps();
            NativeRemoteAssistController.pageFinished(MainActivity.this);
        }

        @Override
        public void onReceivedError(WebView view, android.webkit.WebResourceRequest request,
                                    android.webkit.WebResourceError error) {
            // Network errors pass their description; HTTP errors below pass null.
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
            // Returning true keeps the app alive after the renderer is gone; restartApp finishes
            // this activity, whose onDestroy destroys the dead WebView.
            Log.w(TAG, "renderer gone, restarting");
            restartApp();
            return true;
        }
    }

    /** Ends a renderer that stays unresponsive while a remote-assist session has armed the watchdog. */
    private final class RendererClient extends android.webkit.WebViewRenderProcessClient {
        @Override
        public void onRenderProcessUnresponsive(WebView view, android.webkit.WebViewRenderProcess process) {
            // The process is ended only when the watchdog says the unresponsive state has lasted
            // long enough during an armed session.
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
        // After onDestroy remoteAssist is null, so late page-finished callbacks publish nothing.
        if (remoteAssist == null) return;
        try {
            JSONObject caps = new JSONObject().put(RemoteAssist.CAP_KEY, true);
            devices.caps(caps);
            String plain = caps.toString();
            // The trusted copy is the plain capabilities plus the nonce; capsInjectionJs gets both
            // and the anchor host to choose between them.
            String trusted = new JSONObject(plain).put(RemoteAssist.CAP_NONCE_KEY, remoteAssist.nonce()).toString();
            runJS(RemoteAssist.capsInjectionJs(CAPS_ANCHOR, plain, trusted));
        } catch (Exception ignored) {
        }
    }

    // ---- card reader ----

    /** Every reader response or progress during a payment counts as reader activity. */
    void noteMobyTxnActivity() {
        // Each activity pushes the silence check one full interval forward; removing first keeps a
        // single pending check.
        lastReaderActivity = SystemClock.elapsedRealtime();
        readerHandler.removeCallbacks(collectCheck);
        readerHandler.postDelayed(collectCheck, ReaderLiveness.COLLECT_SILENCE_MS);
    }

    /** A payment could not send its command: the page hears of a reader error. */
    void onCardinputAborted(String reason) {
        Log.w(TAG, "card input aborted: " + reason);
        // The page gets the error as a JSON string inside a template literal, caught if its
        // callback is absent.
        readerBusy = false;
        runJS("try{_worldPayCardData_callback(`{\"ErrorCode\":\"CardReaderError\"}`)}catch(e){}");
    }

    /** The reader vanished during a payment: drop it so the next use connects afresh. */
    void onReaderLostDuringTransaction(String reason) {
        Log.w(TAG, "reader lost: " + reason);
        // Busy is cleared before dropping so maintenance and the firmware prompt may use the
        // reader afterwards.
        readerBusy = false;
        dropReader();
        startReaderRecovery();
    }

    /** Maintenance may take the reader only while no payment or search runs. */
    boolean pauseMobyForMaintenance() {
        // Refused while a payment or search runs; otherwise recovery stops and the reader is
        // dropped before the lease is given up.
        if (readerBusy) return false;
        stopReaderRecovery();
        dropReader();
        // The payment lease is given up so the maintenance lease can be taken.
        MobySession.forget(this);
        return true;
    }

    boolean firmwarePromptConnected(DeviceManager m, long generation) {
        // The firmware prompt may act only on the same manager and the same open it inspected.
        return m != null && m == reader && generation == readerGeneration;
    }

    boolean firmwarePromptIdle() {
        return !readerBusy;
    }

    /** After an automatic update the old connection is stale; the next reader use reconnects. */
    void resumeAfterFirmwareUpdate() {
        dropReader();
        startReaderRecovery();
    }

    private void dropReader() {
        // Bumped even when no reader is held, so callbacks of a pending open are ignored;
        // openStartedAt 0 means no open is waiting.
        readerGeneration++;
        openStartedAt = 0;
        if (reader == null) return;
        reader = null;
        // The session is released only when a reader was actually held.
        MobySession.release(this, null);
    }

    // ---- reader recovery ----

    private final Handler readerHandler = new Handler(Looper.getMainLooper());
    private MobyRecoveryLoop recovery;
    private ReaderSearchDialog searchDialog;
    private boolean visible;
    private long searchGeneration, recoveryStartedAt, openStartedAt;
    private int openRetries;
    private String readerSessionKey;
    private Device readerDevice;

    /**
     * One Runnable instance so removeCallbacks can find the pending check.
     */
    private final Runnable collectCheck = this::checkCollect;

    /** A payment whose reader stays silent (or whose USB session is gone) has lost its reader. */
    private void checkCollect() {
        // With no payment running the check ends and is not scheduled again.
        if (!readerBusy) return;
        String type = readerType();
        long now = SystemClock.elapsedRealtime();
        // Either the recorded USB session key is gone or the reader stayed silent past the
        // interval: both count as lost.
        if (ReaderLiveness.isDead(ReaderLiveness.sessionVerdict(type, readerSessionKey, mobyUsbKeys()))
                || ReaderLiveness.collectVerdict(ReaderLiveness.isUsbReaderType(type), lastReaderActivity, now,
                ReaderLiveness.COLLECT_SILENCE_MS) == ReaderLiveness.CollectVerdict.SILENT) {
            onReaderLostDuringTransaction("reader silent");
        } else {
            readerHandler.postDelayed(collectCheck, ReaderLiveness.COLLECT_SILENCE_MS);
        }
    }

    private String readerType() {
        // "10" is used when no reader type was chosen.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("card_reader_type", "10");
    }

    /** USB session keys of the Moby readers attached now. */
    private List<String> mobyUsbKeys() {
        List<String> keys = new ArrayList<>();
        UsbManager usb = (UsbManager) getSystemService(USB_SERVICE);
        if (usb == null) return keys;
        for (UsbDevice d : usb.getDeviceList().values()) {
            if (!ReaderLiveness.isMobyUsbDevice(d.getVendorId(), d.getProductId())) continue;
            String serial = null;
            // The serial is read only with USB permission; without it the key is built with a null
            // serial.
            try { if (usb.hasPermission(d)) serial = d.getSerialNumber(); } catch (SecurityException ignored) { }
            keys.add(ReaderLiveness.deviceKey(d.getVendorId(), d.getProductId(), serial));
        }
        return keys;
    }

    /** Searches for the reader every 5 s, behind the "Connecting Reader" dialog, until it is connected again. */
    void startReaderRecovery() {
        if (destroyed) return;
        // Dialog and loop are created once and reused by later starts.
        if (recovery == null) {
            searchDialog = new ReaderSearchDialog(this);
            recovery = new MobyRecoveryLoop(new MobyRecoveryLoop.Scheduler() {
                @Override public void post(Runnable task, long delayMs) { readerHandler.postDelayed(task, delayMs); }
                @Override public void cancel(Runnable task) { readerHandler.removeCallbacks(task); }
            }, this::recoverReader);
        }
        // Restarting resets the time shouldFlagSilentCancel measures from and the dialog's retry
        // count.
        recoveryStartedAt = SystemClock.elapsedRealtime();
        searchDialog.resetRetryCount();
        recovery.start();
    }

    private void stopReaderRecovery() {
        if (recovery == null) return;
        recovery.stop();
        // A new search generation makes callbacks of the running search fail their check and do
        // nothing.
        searchGeneration++;
        searchDialog.hideSearchingDialog();
    }

    /** One run of the recovery loop. */
    private void recoverReader() {
        // Maintenance holds the reader or it is being released: the next run tries again.
        if (destroyed || !MobySession.paymentRecoveryAllowed()) return;
        String type = readerType();
        long now = SystemClock.elapsedRealtime();
        if (ReaderLiveness.clientIdBlocksMobySearch(type,
                PreferenceManager.getDefaultSharedPreferences(this).getString("client_id", null))
                || ReaderLiveness.shouldFlagSilentCancel(true, visible, recoveryStartedAt, now)) {
            stopReaderRecovery();
            return;
        }
        // An open is still waiting: the verdict decides between waiting, reopening the same device
        // and giving up.
        if (reader != null && openStartedAt > 0) {
            // The open has not answered yet.
            ReaderLiveness.OpenVerdict verdict = ReaderLiveness.openVerdict(type, !mobyUsbKeys().isEmpty(),
                    openStartedAt, now, openRetries);
            if (verdict == ReaderLiveness.OpenVerdict.RETRY) {
                openRetries++;
                // The abandoned open is stopped first; openReader then bumps the generation so its
                // late callbacks are ignored.
                reader.stopInitialization();
                openReader(reader, readerDevice);
            } else if (verdict == ReaderLiveness.OpenVerdict.GIVE_UP) {
                dropReader();
                stopReaderRecovery();
                searchDialog.showFinalFailureState("The reader did not answer. Unplug it and plug it in again.");
            }
            return;
        }
        if (reader != null) {
            // A connected reader whose session is alive needs no search, so the loop stops.
            if (!ReaderLiveness.isDead(ReaderLiveness.sessionVerdict(type, readerSessionKey, mobyUsbKeys()))) {
                stopReaderRecovery();
                return;
            }
            dropReader();
        }
        MobySession.paymentHost(this);
        final DeviceManager m = MobySession.acquire(this, false);
        // No manager yet: the next loop run tries again.
        if (m == null) return;
        // The search captures its generation; the predicate below passes its callbacks through
        // only while it is current and the activity lives.
        final long search = ++searchGeneration;
        searchDialog.showSearchingDialog();
        // A 10 s search over Bluetooth when the type is "9", otherwise over USB.
        m.searchDevices(this, true, 10_000L, (short) -100, (short) -26, Collections.singletonList(
                "9".equals(type.trim()) ? CommunicationType.Bluetooth : CommunicationType.Usb),
                new MobySearchCallbacks(this::runOnUiThread, () -> search == searchGeneration && !destroyed,
                        new SearchListener() {
                            private boolean found;
                            @Override public void onDeviceDiscovered(Device device) {
                                // Only the first device of a search is opened; later discoveries
                                // are ignored.
                                if (found) return;
                                found = true;
                                searchDialog.showFoundReaderState(device.getName());
                                openRetries = 0;
                                openReader(m, device);
                            }
                            @Override public void onDiscoveryComplete() {
                                if (found) return;
                                searchDialog.showRetryState();
                                // Each empty search shows the retry state; from the third,
                                // recovery stops with the final message.
                                if (searchDialog.getRetryCount() < 3) return;
                                stopReaderRecovery();
                                searchDialog.showFinalFailureState("No reader found after %d searches. Check the reader and its cable.");
                            }
                        }));
    }

    /** Opens the found reader; once connected, its firmware is inspected for the update prompt. */
    private void openReader(final DeviceManager m, final Device device) {
        // Opening claims a new generation and marks the reader uninspected, so paymentReader
        // returns null until inspection answers.
        final long generation = ++readerGeneration;
        reader = m;
        readerInspected = false;
        readerDevice = device;
        openStartedAt = SystemClock.elapsedRealtime();
        m.getConfigurationManager().activateDevice(device);
        m.initialize(this, true, new DeviceStatusHandler() {
            @Override public void onConnected() {
                // openStartedAt 0 means the open was dropped or given up; a late connect is then
                // ignored.
                if (generation != readerGeneration || openStartedAt == 0) return;
                openStartedAt = 0;
                // The session key recorded here is what sessionVerdict later compares with the
                // attached devices.
                readerSessionKey = ReaderLiveness.sessionKeyToRecord(mobyUsbKeys());
                stopReaderRecovery();
                MobyFirmwareInspector.read(m, info -> {
                    if (generation != readerGeneration) return;
                    // Inspection sets readerInspected whatever the firmware status; an unverified
                    // update only changes the dialog message.
                    readerInspected = true;
                    if (!MobyFirmwareStatus.paymentReady(MainActivity.this, info)) {
                        searchDialog.updateSearchingDialogMessage("This reader's last firmware update was not verified. "
                                + "Check it in Settings › Reader firmware before taking payments.", true);
                    }
                    MobyFirmwarePrompt.checked(MainActivity.this, m, device, generation, info);
                });
            }
            @Override public void onDisconnected() { lost(); }
            @Override public void onError(String message) { lost(); }
            private void lost() {
                // Only the current open may drop the reader and restart recovery.
                if (generation != readerGeneration) return;
                dropReader();
                startReaderRecovery();
            }
        });
    }

    // ---- remote assistance ----

    void nativeRemoteAssistChanged() {
        // A change in native remote assist republishes the capabilities to the page.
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
        // -1 stands for "no secondary display".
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
        // The watchdog arms only while a remote-assist session runs, and the customer display
        // follows the same state.
        watchdog.setSessionActive(active, SystemClock.elapsedRealtime());
        showSecondaryRemoteAssist(active);
    }

    /** Relays the shell update check to the page, which runs the shell updater. */
    @Override
    public void shellUpdateCheck() {
        // The page hears a shellUpdate event with cmd "check"; nothing happens if it has no
        // listener.
        runJS("try{window.dispatchEvent(new CustomEvent('shellUpdate',{detail:{cmd:'check'}}))}catch(e){}");
    }
}
