/*
 * Runs remote-assist commands for this app, hosted either by a web page or by native code.
 * Commands arrive as JSON envelopes from the page (exec) or from native code (execNative), are
 * checked against the current nonce in execute, and are dispatched by kind. Some kinds answer at
 * once; the others return a "pending" envelope, and their result arrives later through emit, which
 * posts it on the main thread to the native result sink or to the page's result function. The work
 * hops between the caller's thread, the main thread and the io executor. At each hop it rechecks
 * the shared state: released, nonce, selectedScreen, the generation counter and frameInFlight. A
 * later select, navigation or release therefore makes earlier work stop or report an error. The
 * two constructors leave the other mode's fields null, and most methods branch on whether
 * nativeHost is null.
 */
package com.pelrovio.admin_rest;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.util.Base64;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android side of remote assist.
 *
 * Command validation, envelope shape, frame (re)encode policy, stream
 * timing and log redaction live in {@link RemoteAssist}. This class
 * does the platform work: touch and key dispatch, PixelCopy frame
 * capture, the logcat child process, and delivering result envelopes
 * back to the web view or the native result sink.
 */
public class RemoteAssistBridge {

    private static final String TAG = "RemoteAssist";
    // logcat output is bounded to its freshest tail and redacted before
    // it is emitted.
    private static final int LOGCAT_READ_MAX_CHARS = 512 * 1024;
    /**
     * Default deadline for a page probe: if the script callback has not come back within 300 ms,
     * the probe completes as unsafe. probeNativePage and the short probeSecondary overload use it.
     */
    private static final long SENSITIVE_PROBE_TIMEOUT_MS = 300L;
    /**
     * Longer deadline used by secondary-screen captures. Each capture can run two probes, one
     * before and one after the pixel copy, so a single frame may wait up to twice this long.
     */
    private static final long SECONDARY_CAPTURE_PROBE_TIMEOUT_MS = 3000L;

    private final Activity activity;      // web-hosted shell; null when natively hosted
    private final WebView webView;
    private final Host host;              // null when natively hosted
    private final NativeHost nativeHost;   // null when web-hosted
    private final ResultSink nativeResult; // null when web-hosted
    /**
     * In web-hosted mode this is the host activity's application. It is used to register the
     * lifecycle callback, for device inventory and for reading default preferences.
     */
    private final Application application;
    /**
     * Posts UI work, probe timeouts, stream ticks and result delivery. The main-thread-only state,
     * such as streamTick and the secondary panel, is touched through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so inventory queries, logcat dumps and frame encodes run one at a
     * time, in submission order. A frame encode can wait behind a long logcat read.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Holds the stream's on/off state, its expiry and its frame pacing; start, stop, expiry and
     * due-time decisions are all delegated to it.
     */
    private final RemoteAssist.StreamClock stream = new RemoteAssist.StreamClock();
    /**
     * Bumping it invalidates earlier work. Envelopes carry the generation they were accepted
     * under, and in native mode emit drops stream frames whose generation is no longer current.
     */
    private final RemoteAssist.GenCounter gen = new RemoteAssist.GenCounter();
    /**
     * One-frame backpressure. It is set before a capture starts and cleared when that frame is
     * delivered or fails, and stream ticks skip capturing while it is set.
     */
    private final AtomicBoolean frameInFlight = new AtomicBoolean(false);
    /**
     * Set once by release and never cleared. Queued main-thread and io work checks it before
     * touching the shell.
     */
    private volatile boolean released = false;
    /**
     * Replaced on every main-frame navigation, so envelopes built for the previous page no longer
     * pass parseCommand.
     */
    private volatile String nonce = RemoteAssist.newNonce();

    /// Last requested active-screen selection from the current MainActivity.
    /// Read it once at command acceptance and use only that coordinate space.
    private volatile RemoteAssist.ScreenSelection selectedScreen =
        RemoteAssist.ScreenSelection.primary();

    /// The activity we inject into. Starts as the host shell and follows
    /// our own foreground activities (e.g. a SettingsActivity), tracked
    /// via an Application lifecycle callback filtered to our own
    /// package.
    private final RemoteAssist.ForegroundTracker foreground =
        new RemoteAssist.ForegroundTracker();

    /**
     * Shell operations the web-hosted bridge triggers. The calls from execute are posted to the
     * main thread and wrapped so that a failure is only logged.
     */
    public interface Host {
        void restartApp();
        void setRemoteAssistSessionActive(boolean active);
        void shellUpdateCheck();
    }

    /**
     * Supplies native mode's current activity, window and web view, plus its safety answers.
     * isNativeEnabled is rechecked before nearly every effect, and visibilityGeneration is
     * compared before and after asynchronous steps to detect that the visible content changed in
     * between.
     */
    interface NativeHost {
        boolean isNativeEnabled();
        boolean continuousSupport();
        Activity currentActivity();
        Window currentWindow();
        WebView currentWebView();
        int visibilityGeneration();
        boolean trustedPage(String rawUrl);
        boolean sensitiveWindow(Window window);
        String pageSafetyScript();
    }

    /**
     * Receives each envelope in native mode; emit calls it on the main thread.
     */
    interface ResultSink { void onResult(String envelope); }
    /**
     * One-shot result of a safety probe. The probes use a compareAndSet guard so the callback or
     * the timeout, whichever comes first, completes it once.
     */
    interface SafetyResult { void complete(boolean safe); }

    /**
     * Keeps the foreground tracker in step with activity lifecycles. Only resumes of activities in
     * the host's package are recorded, while pauses and destroys are forwarded for any activity so
     * a tracked activity can be cleared.
     */
    private final Application.ActivityLifecycleCallbacks lifecycle =
        new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity resumed) {
                if (ours(resumed)) foreground.onResumed(resumed);
            }
            @Override public void onActivityPaused(Activity paused) {
                foreground.onPaused(paused);
            }
            @Override public void onActivityDestroyed(Activity destroyed) {
                foreground.onDestroyed(destroyed);
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        };

    /**
     * Web-hosted mode: it registers the lifecycle callback and seeds the tracker with the host, so
     * commands can target the host before any resume is observed.
     */
    public RemoteAssistBridge(Activity activity, WebView webView, Host host) {
        this.activity = activity;
        this.webView = webView;
        this.host = host;
        this.nativeHost = null;
        this.nativeResult = null;
        this.application = activity.getApplication();
        if (this.application != null) {
            this.application.registerActivityLifecycleCallbacks(lifecycle);
        }
        // Assume the host is live until told otherwise.
        if (activity != null) foreground.onResumed(activity);
    }

    /**
     * Native mode: no lifecycle registration and no tracker seeding, because targetActivity asks
     * nativeHost directly.
     */
    RemoteAssistBridge(Application application, NativeHost nativeHost, ResultSink nativeResult) {
        this.activity = null;
        this.webView = null;
        this.host = null;
        this.nativeHost = nativeHost;
        this.nativeResult = nativeResult;
        this.application = application;
    }

    /**
     * The secondary screen belongs to a MainActivity. A null result means there is no secondary
     * owner, so every secondary operation fails instead of moving to another surface.
     */
    private MainActivity secondaryOwner() {
        Activity current = targetActivity();
        return current instanceof MainActivity ? (MainActivity) current : null;
    }

    /**
     * Hides the secondary panel and resets the selection to primary. Web-hosted mode uses the host
     * activity rather than the tracked foreground, so the panel is hidden even while Settings is
     * on top.
     */
    private void clearScreenSelection() {
        Activity current = nativeHost == null ? activity : targetActivity();
        if (current instanceof MainActivity) {
            ((MainActivity) current).showSecondaryRemoteAssist(false);
        }
        selectedScreen = RemoteAssist.ScreenSelection.primary();
    }

    /**
     * Returns the origin a secondary page must match. Native mode always uses the first fixed
     * origin. Web-hosted mode uses whichever of the two fixed origins has its trusted privacy page
     * showing in the primary web view, checked in that order, and the empty string otherwise.
     */
    private String secondaryApiBase() {
        if (nativeHost != null) return "https://staging.kiosk.example";
        String url = webView == null ? null : webView.getUrl();
        if (ShellSupport.trustedPrivacyPage(url, "https://staging.kiosk.example")) {
            return "https://staging.kiosk.example";
        }
        if (ShellSupport.trustedPrivacyPage(url, "https://kiosk.example")) {
            return "https://kiosk.example";
        }
        return "";
    }

    /**
     * Snapshot check. It returns true only when the owner, window, web view and navigation counter
     * taken earlier are still the current ones, the bridge is live, the secondary decor is
     * attached, shown and non-empty, one of the two windows has focus, and the web view is still
     * on a trusted privacy page. Callers run it both before and after asynchronous steps.
     */
    private boolean secondaryReady(MainActivity acquired, Window acquiredWindow, WebView acquiredWebView,
                                    int navigation) {
        if (released || acquired == null || secondaryOwner() != acquired
                || acquiredWindow == null || acquiredWebView == null) return false;
        Window current = acquired.remoteAssistSecondaryWindow();
        WebView currentWebView = acquired.remoteAssistSecondaryWebView();
        if (current != acquiredWindow || currentWebView != acquiredWebView
                || acquired.remoteAssistSecondaryNavigation() != navigation) {
            return false;
        }
        if (nativeHost != null && !nativeHost.isNativeEnabled()) return false;
        View decor = current.peekDecorView();
        View primary = acquired.getWindow().peekDecorView();
        return decor != null && decor.isAttachedToWindow() && decor.isShown()
            && decor.getWidth() > 0 && decor.getHeight() > 0
            && (decor.hasWindowFocus() || (primary != null && primary.hasWindowFocus()))
            && ShellSupport.trustedPrivacyPage(acquiredWebView.getUrl(), secondaryApiBase());
    }

    /**
     * Uses the 300 ms default deadline.
     */
    private void probeSecondary(MainActivity acquired, Window acquiredWindow,
                                WebView acquiredWebView, int navigation, SafetyResult result) {
        probeSecondary(acquired, acquiredWindow, acquiredWebView, navigation,
            SENSITIVE_PROBE_TIMEOUT_MS, result);
    }

    /**
     * First the synchronous readiness check, then an asynchronous origin check in the secondary
     * page. The script callback races a timeout, and the done flag lets only the first of them
     * complete the result. A "true" answer is not final: readiness is checked again, because the
     * window or navigation may have changed while the script ran.
     */
    private void probeSecondary(MainActivity acquired, Window acquiredWindow,
                                WebView acquiredWebView, int navigation,
                                long timeoutMs, SafetyResult result) {
        if (!secondaryReady(acquired, acquiredWindow, acquiredWebView, navigation)) {
            result.complete(false);
            return;
        }
        AtomicBoolean done = new AtomicBoolean(false);
        Runnable timeout = () -> {
            if (done.compareAndSet(false, true)) result.complete(false);
        };
        // The timeout is posted before the script is evaluated, so a callback that never arrives
        // still completes the probe, as false.
        main.postDelayed(timeout, timeoutMs);

        try {
            // Ask the page whether its origin is the trusted privacy page.
            StringBuilder script = new StringBuilder();
            script.append("Boolean(").append(ShellSupport.privacyOriginExpression(secondaryApiBase()))
                .append(")");
            // The Boolean() wrapper makes the reply the literal true or false. A reply arriving
            // after the timeout has fired is ignored by the compareAndSet below.
            acquiredWebView.evaluateJavascript(script.toString(), value -> {
                if (!done.compareAndSet(false, true)) return;
                main.removeCallbacks(timeout);
                result.complete("true".equals(value)
                    ? secondaryReady(acquired, acquiredWindow, acquiredWebView, navigation)
                    : false);
            });
        } catch (Throwable t) {
            // evaluateJavascript threw, so the probe completes as unsafe, unless the timeout
            // already won the race.
            if (done.compareAndSet(false, true)) {
                main.removeCallbacks(timeout);
                result.complete(false);
            }
        }
    }

    /**
     * Lists both screens and then the current selection. The secondary entry is always present and
     * is reported unavailable, with zero size, when there is no owner or window.
     */
    private JSONObject screenInfo() throws Exception {
        JSONArray screens = new JSONArray();
        screens.put(screenDescription("primary",
            nativeHost != null ? nativeHost.currentWindow() :
                targetActivity() == null ? null : targetActivity().getWindow()));
        MainActivity owner = secondaryOwner();
        Window secondary = owner == null ? null : owner.remoteAssistSecondaryWindow();
        screens.put(screenDescription("secondary", secondary));
        return json("screens", screens)
            .put("screen", selectedScreen.screen)
            .put("selection_id", selectedScreen.selectionId);
    }

    /**
     * A screen counts as available only if its decor is attached, shown and non-empty. Unavailable
     * screens report w and h as 0.
     */
    private JSONObject screenDescription(String id, Window window) throws Exception {
        View view = window == null ? null : window.peekDecorView();
        boolean ready = view != null && view.isAttachedToWindow() && view.isShown()
            && view.getWidth() > 0 && view.getHeight() > 0;
        return json("id", id).put("available", ready)
            .put("w", ready ? view.getWidth() : 0)
            .put("h", ready ? view.getHeight() : 0);
    }

    /**
     * Runs on the main thread, posted by execute with the generation bumped at acceptance. It is
     * also a no-op once released or native-disabled.
     */
    private void selectScreen(RemoteAssist.Command c, int generation) {
        if (released || (nativeHost != null && !nativeHost.isNativeEnabled())) return;
        // Changing the target always stops any capture already in
        // flight. A screen that is no longer available is a terminal
        // value error; it is never a reason to choose another surface.
        stopStream();
        // optString yields an empty string for a missing key, so the selection is always built
        // even from a sparse payload.
        RemoteAssist.ScreenSelection requested = new RemoteAssist.ScreenSelection(
            c.payload.optString("screen"), c.payload.optString("selection_id"));
        MainActivity owner = secondaryOwner();
        // The stream has already been stopped here, so an unavailable secondary leaves the
        // selection unchanged but the stream off.
        if (requested.secondary() && (owner == null
                || owner.remoteAssistSecondaryWindow() == null)) {
            emit(RemoteAssist.error(c.kind, c.id, "screen_unavailable", generation));
            return;
        }
        // Clearing first hides any secondary panel. The panel is then shown again only when the
        // new selection is secondary, so primary-to-secondary and secondary-to-primary switches
        // both end in the right state.
        clearScreenSelection();
        selectedScreen = requested;
        if (owner != null) owner.showSecondaryRemoteAssist(requested.secondary());
        try {
            // The reply carries the selection generation, matching the one in the earlier pending
            // envelope.
            emit(RemoteAssist.envelope("ok", c.kind, c.id, screenInfo(), null, generation));
        } catch (Exception e) {
            emit(RemoteAssist.error(c.kind, c.id, "internal"));
        }
    }

    /**
     * Always false in native mode, because activity is null there.
     */
    private boolean ours(Activity a) {
        return a != null && activity != null
            && activity.getPackageName().equals(a.getPackageName());
    }

    /**
     * The activity remote commands target right now: the native host's
     * current activity, or the tracked foreground activity (settings
     * when it is up), falling back to the host shell.
     */
    private Activity targetActivity() {
        if (nativeHost != null) return nativeHost.currentActivity();
        // currentOr falls back to the host activity when nothing is tracked; the instanceof test
        // below guards against a non-Activity value.
        Object tracked = foreground.currentOr(activity);
        return tracked instanceof Activity ? (Activity) tracked : activity;
    }

    private Window targetWindow() {
        // A secondary selection never falls back to the primary window: with no owner it yields
        // null, and callers treat that as unavailable.
        if (selectedScreen.secondary()) {
            MainActivity owner = secondaryOwner();
            return owner == null ? null : owner.remoteAssistSecondaryWindow();
        }
        if (nativeHost != null) return nativeHost.currentWindow();
        Activity a = targetActivity();
        return a == null ? null : a.getWindow();
    }

    /** Fresh per-activation nonce, required in every command envelope. */
    public String nonce() {
        return nonce;
    }

    /** Short description of the tracked foreground activity for logs. */
    public String foregroundDescriptionForLog() {
        // Reports the tracked object's simple class name, or "none", plus whether it is the host
        // activity.
        Object f = foreground.current();
        String cls = f == null ? "none" : f.getClass().getSimpleName();
        return cls + (foreground.currentIsHost(activity) ? "/host" : "/other");
    }

    /**
     * Command entry point for the page. Refused while remote assistance
     * is owned by the native side.
     */
    @JavascriptInterface
    public String exec(String envelope) {
        // Page commands are refused whenever native ownership applies. Since nativeOwnsAssistance
        // depends only on the platform level, every page command returns forbidden on API 26 and
        // above.
        if (nativeOwnsAssistance() || NativeRemoteAssistController.enabled()) {
            return RemoteAssist.error(null, null, "forbidden");
        }
        return execute(envelope);
    }

    @JavascriptInterface
    public boolean nativeSessionActive() {
        // Mirrors exec's refusal condition, so the page can tell ahead of time whether its
        // commands will be refused.
        return nativeOwnsAssistance() || NativeRemoteAssistController.enabled();
    }

    @JavascriptInterface
    public boolean nativeOwnsAssistance() {
        // Decided only by the platform level: true on API 26 and above.
        return android.os.Build.VERSION.SDK_INT >= 26;
    }

    /**
     * Opt-in entry to the remote-assistance panel, callable by the page.
     * Nonce-gated to the active session.
     */
    @JavascriptInterface
    public void openSupportPanel(String sessionNonce) {
        // Cheap rejection on the calling thread for a null or stale nonce, or after release.
        if (sessionNonce == null || !sessionNonce.equals(nonce) || released) return;
        main.post(() -> {
            // Rechecked on the main thread, because the nonce may have rotated or the bridge may
            // have been released since the post.
            if (released || !sessionNonce.equals(nonce) ||
                !(activity instanceof MainActivity)) return;
            // Re-check the page origin on the main thread before showing
            // the panel.
            if (!ShellSupport.trustedPrivacyPage(
                    webView.getUrl(), "https://staging.kiosk.example")) return;
            // Shown only after the origin check above passes.
            NativeRemoteAssistController.showPanel(activity);
        });
    }

    /**
     * Native callers do not hold the nonce. This method stamps the current one into a fresh
     * envelope and sends it through the same parse and dispatch as page commands.
     */
    String execNative(String kind, String id, JSONObject payload) {
        if (nativeHost == null || !nativeHost.isNativeEnabled() ||
                !ShellSupport.supportsCommand(kind)) {
            return RemoteAssist.error(kind, id, "unsupported");
        }
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("kind", kind).put("id", id)
                .put("nonce", nonce).put("payload", payload);
            return execute(envelope.toString());
        } catch (Exception e) {
            // Building the JSON envelope failed, for example on a key put rejects.
            return RemoteAssist.error(kind, id, "bad_payload");
        }
    }

    /**
     * Returns an envelope at once. "pending" means the real result arrives later through emit;
     * other replies are final, apart from a possible later screen_changed error for stream starts.
     * Any throwable becomes a generic internal error.
     */
    private String execute(String envelope) {
        try {
            if (released) return RemoteAssist.error(null, null, "forbidden");
            if (nativeHost != null && !nativeHost.isNativeEnabled()) {
                return RemoteAssist.error(null, null, "forbidden");
            }
            // Parsing validates shape and nonce, so an envelope built before the last navigation
            // is rejected here.
            RemoteAssist.Parsed parsed = RemoteAssist.parseCommand(envelope, nonce);
            if (!parsed.accepted()) {
                Log.w(TAG, "exec rejected: " + parsed.error);
                return RemoteAssist.error(null, null, parsed.error);
            }
            final RemoteAssist.Command c = parsed.command;
            // Replacing field text is a native-mode operation only.
            if ("input.text".equals(c.kind) && c.replaceText() && nativeHost == null) {
                return RemoteAssist.error(c.kind, c.id, "unsupported");
            }
            // Input, capture and a new stream are bound to the exact
            // surface selected by screen.select.
            if ((c.kind.startsWith("input.") || "screen.capture".equals(c.kind) ||
                    ("screen.stream".equals(c.kind) && c.streamOn())) &&
                    !selectedScreen.matches(c.payload)) {
                return RemoteAssist.error(c.kind, c.id, "screen_changed");
            }
            switch (c.kind) {
                case "device.info":
                case "apps.list": {
                    // PackageManager + disk I/O must stay off the main
                    // thread. Results re-enter through emit(), which
                    // marshals safely from any thread.
                    io.execute(() -> {
                        if (released || (nativeHost != null &&
                                !nativeHost.isNativeEnabled())) return;
                        try {
                            JSONObject data =
                                "device.info".equals(c.kind)
                                    ? DeviceInventory.info(application)
                                    : DeviceInventory.apps(
                                        application, c.payload.optString("after", ""));
                            emit(RemoteAssist.envelope("ok", c.kind, c.id, data, null));
                        } catch (SecurityException se) {
                            emit(RemoteAssist.error(c.kind, c.id, "forbidden"));
                        } catch (Exception e) {
                            emit(RemoteAssist.error(c.kind, c.id, "internal"));
                        }
                    });
                    // The io task emits the real result. It rechecks released first, because io
                    // work may run after release.
                    return RemoteAssist.envelope("pending", c.kind, c.id, null, null);
                }
                case "screen.list": {
                    main.post(() -> {
                        if (released || (nativeHost != null &&
                                !nativeHost.isNativeEnabled())) return;
                        try {
                            emit(RemoteAssist.envelope("ok", c.kind, c.id, screenInfo(), null));
                        } catch (Exception e) {
                            emit(RemoteAssist.error(c.kind, c.id, "internal"));
                        }
                    });
                    return RemoteAssist.envelope("pending", c.kind, c.id, null, null);
                }
                case "screen.select": {
                    // Bumping at acceptance makes in-flight frames from the old stream stale. The
                    // pending reply and the later ok reply both carry this same number.
                    int selectionGeneration = gen.bump();
                    main.post(() -> selectScreen(c, selectionGeneration));
                    return RemoteAssist.envelope(
                        "pending", c.kind, c.id, null, null, selectionGeneration);
                }
                case "screen.capture": {
                    if (android.os.Build.VERSION.SDK_INT < 24) {
                        return RemoteAssist.error(c.kind, c.id, "unsupported");
                    }
                    // A one-shot capture reads the generation without bumping it, so it does not
                    // invalidate a stream that is running.
                    final int captureGen = gen.current();
                    main.post(new Runnable() {
                        @Override public void run() {
                            // Re-check the selection on the main thread.
                            if (selectedScreen.matches(c.payload)) {
                                captureFrame(c.id, false, captureGen);
                            } else {
                                emit(RemoteAssist.error(c.kind, c.id, "screen_changed"));
                            }
                        }
                    });
                    return RemoteAssist.envelope("pending", c.kind, c.id, null, null, captureGen);
                }
                case "screen.stream": {
                    // Stopping is allowed on any platform level; only a start needs the API 24
                    // pixel copy.
                    if (android.os.Build.VERSION.SDK_INT < 24 && c.streamOn()) {
                        return RemoteAssist.error(c.kind, c.id, "unsupported");
                    }
                    final boolean on = c.streamOn();
                    // Every stream command bumps the generation. The ok reply goes out at once,
                    // and a start may still be followed by a screen_changed error with the same
                    // generation.
                    final int streamGen = gen.bump();
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (on && !selectedScreen.matches(c.payload)) {
                                emit(RemoteAssist.error(
                                    c.kind, c.id, "screen_changed", streamGen));
                                return;
                            }
                            if (on) startStream(c.id, streamGen);
                            else stopStream();
                        }
                    });
                    return RemoteAssist.envelope("ok", c.kind, c.id, json("stream", on), null, streamGen);
                }
                case "input.tap":
                case "input.swipe":
                case "input.text": {
                    // Input is always performed on the main thread; dispatchInput emits the
                    // result.
                    main.post(new Runnable() {
                        @Override public void run() { dispatchInput(c); }
                    });
                    return RemoteAssist.envelope("pending", c.kind, c.id, null, null);
                }
                case "logcat.dump": {
                    // Reading logcat blocks on a child process, so it runs on the io thread.
                    io.execute(new Runnable() {
                        @Override public void run() { dumpLogcat(c.id); }
                    });
                    return RemoteAssist.envelope("pending", c.kind, c.id, null, null);
                }
                case "prefs.dump": {
                    // Preferences are read on the calling thread and answered synchronously.
                    return dumpPrefs(c.id);
                }
                case "app.restart": {
                    // Stop the stream and invalidate the generation before
                    // restarting, so frames queued for the old activity
                    // are dropped.
                    main.post(new Runnable() {
                        @Override public void run() {
                            // Stop the stream, then bump the generation, then restart.
                            stopStream();
                            gen.bump();
                            try { host.restartApp(); }
                            catch (Throwable t) { Log.e(TAG, "restartApp failed", t); }
                        }
                    });
                    return RemoteAssist.envelope("ok", c.kind, c.id, json("restarting", true), null);
                }
                case "shell.update.check": {
                    main.post(new Runnable() {
                        @Override public void run() {
                            try { host.shellUpdateCheck(); }
                            catch (Throwable t) { Log.e(TAG, "shellUpdateCheck failed", t); }
                        }
                    });
                    return RemoteAssist.envelope("ok", c.kind, c.id,
                        json("relayed", "shellUpdate?cmd=check"), null);
                }
                case "session.state": {
                    // The selection is cleared for both values of the session flag, so a new or
                    // ended session starts on the primary screen.
                    final boolean active = c.sessionActive();
                    final int stateGeneration = gen.bump();
                    main.post(new Runnable() {
                        @Override public void run() {
                            clearScreenSelection();
                            try {
                                host.setRemoteAssistSessionActive(active);
                            } catch (Throwable t) {
                                Log.e(TAG, "setRemoteAssistSessionActive failed", t);
                            }
                        }
                    });
                    return RemoteAssist.envelope("ok", c.kind, c.id,
                        json("session_active", active), null, stateGeneration);
                }
                case "app.home": {
                    // Native mode navigates on the calling thread and answers synchronously.
                    // Web-hosted mode posts the navigation and reports through emit.
                    if (nativeHost != null) {
                        if (!returnToMain()) {
                            return RemoteAssist.error(c.kind, c.id, "forbidden");
                        }
                        return RemoteAssist.envelope(
                            "ok", c.kind, c.id, json("navigating", true), null);
                    }
                    // Navigate on the main thread and report the result
                    // from there.
                    main.post(() -> emit(returnToMain()
                        ? RemoteAssist.envelope(
                            "ok", c.kind, c.id, json("navigating", true), null)
                        : RemoteAssist.error(c.kind, c.id, "forbidden")));
                    return RemoteAssist.envelope("pending", c.kind, c.id, null, null);
                }
                case "settings.open": {
                    if (nativeHost != null) {
                        // Native mode checks for a target activity first, then opens Settings
                        // directly. openSettings logs its own failures.
                        if (targetActivity() == null) {
                            return RemoteAssist.error(c.kind, c.id, "forbidden");
                        }
                        openSettings();
                        return RemoteAssist.envelope(
                            "ok", c.kind, c.id, json("opened", true), null);
                    }
                    main.post(new Runnable() {
                        @Override public void run() { openSettings(); }
                    });
                    // The web-hosted reply is ok as soon as the open is posted.
                    return RemoteAssist.envelope("ok", c.kind, c.id,
                        json("opened", true), null);
                }
                default:
                    // The kind passed parsing but has no branch here.
                    return RemoteAssist.error(c.kind, c.id, "unknown_kind");
            }
        } catch (Throwable t) {
            // Covers both parse-time and dispatch-time throwables, which all return a kind-less
            // internal error.
            Log.e(TAG, "exec failed", t);
            return RemoteAssist.error(null, null, "internal");
        }
    }

    public void release() {
        // Set first, so any path racing with release sees it and stops before acting.
        released = true;
        // Stop minting effectful envelopes immediately. Queued main/IO
        // work rechecks this flag before touching the destroyed shell.
        gen.bump();
        try {
            // Only the web-hosted constructor registered the callback.
            if (nativeHost == null && application != null) {
                application.unregisterActivityLifecycleCallbacks(lifecycle);
            }
        } catch (Throwable t) {
            Log.w(TAG, "unregisterActivityLifecycleCallbacks failed", t);
        }
        // Stream teardown and screen reset run on the main thread.
        main.post(new Runnable() {
            @Override public void run() {
                stopStream();
                clearScreenSelection();
            }
        });
        // Interrupts running io work and drops queued io work. Later submissions are rejected;
        // deliverFrame catches that case, while execute's own catch turns it into an internal
        // error.
        io.shutdownNow();
    }

    /**
     * Main-frame navigation boundary. Revoke remote authority and start
     * a new session nonce before the new document's bridge can be used.
     */
    public void onMainFrameNavigation() {
        // Does nothing after release.
        if (released) return;
        stopStream();
        clearScreenSelection();
        // Clears backpressure so a capture abandoned with the old page cannot block frames for the
        // new one. That capture clears the flag again when it finishes.
        frameInFlight.set(false);
        // Invalidate every accepted command and screen sequence from the
        // previous page.
        gen.bump();
        // The old page's nonce stops working from here, so its queued or replayed envelopes fail
        // parsing.
        nonce = RemoteAssist.newNonce();
        try {
            host.setRemoteAssistSessionActive(false);
        } catch (Throwable t) {
            Log.e(TAG, "setRemoteAssistSessionActive(false) failed", t);
        }
    }

    // ---- screen capture / stream ----

    private void startStream(final String id, final int streamGen) {
        // Stopping first guarantees only one tick chain is alive at a time.
        stopStream();
        if (released) return;
        // The continuous flag comes from the native host; web-hosted mode always passes false.
        stream.start(SystemClock.elapsedRealtime(),
            nativeHost != null && nativeHost.continuousSupport());
        streamTick = new Runnable() {
            @Override public void run() {
                // Once the clock is off, the tick stops re-posting itself, which ends the chain.
                if (released || !stream.isOn()) return;
                long now = SystemClock.elapsedRealtime();
                if (stream.expired(now)) {
                    // Stream expired: report it stopped and invalidate
                    // the stream generation so frames already queued
                    // behind this stop go nowhere.
                    stopStream();
                    // The stop notice has no frame flag, so emit does not drop it even though the
                    // generation is bumped right after.
                    emit(RemoteAssist.envelope("ok", "screen.stream", id,
                        json("stream", false), null, streamGen));
                    gen.bump();
                    return;
                }
                // Captures only when a frame is due and none is in flight. If an encode takes 700
                // ms, the ticks at 200, 400 and 600 ms skip, and the next due tick captures.
                if (stream.dueForFrame(now) && !frameInFlight.get()) {
                    stream.noteFrame(now);
                    captureFrame(id, true, streamGen);
                }
                // Re-arms itself every 200 ms; stopStream removes the pending post.
                main.postDelayed(this, 200L);
            }
        };
        main.post(streamTick);
    }

    /**
     * Safe to call repeatedly; with no chain running it only stops the clock.
     */
    private void stopStream() {
        stream.stop();
        if (streamTick != null) {
            main.removeCallbacks(streamTick);
            streamTick = null;
        }
    }

    /**
     * The single live tick runnable, or null when no stream is running; used to remove it from the
     * handler.
     */
    private Runnable streamTick;

    /**
     * Chooses the capture path from one selection snapshot: secondary, native primary, or
     * web-hosted primary. The web-hosted primary path needs a non-empty decor and then copies it
     * without blanking.
     */
    private void captureFrame(final String id, final boolean streamFrame, final int frameGen) {
        if (released) return;
        // Read the generation's destination once. A later select cannot
        // cause part of this in-flight capture to use the new surface.
        final RemoteAssist.ScreenSelection frameScreen = selectedScreen;
        if (frameScreen.secondary()) {
            captureSecondaryFrame(id, streamFrame, frameGen, frameScreen);
            return;
        }
        if (nativeHost != null) {
            captureNativeFrame(id, streamFrame, frameGen, frameScreen);
            return;
        }
        final Window win = targetWindow();
        View decor = win == null ? null : win.peekDecorView();
        if (decor == null || decor.getWidth() <= 0 || decor.getHeight() <= 0) {
            // No decor view yet. Emit an error for discrete captures;
            // for stream frames drop silently.
            if (!streamFrame) emit(RemoteAssist.error("screen.capture", id, "internal", frameGen));
            return;
        }
        final int w = decor.getWidth();
        final int h = decor.getHeight();

        // Set just before grabPixels; every exit of grabPixels and deliverFrame clears it again.
        frameInFlight.set(true);
        grabPixels(id, streamFrame, win, w, h, false, null, frameGen, frameScreen);
    }

    /**
     * Snapshots the owner, window, web view and navigation, then probes. An unsafe probe or a
     * changed selection yields a 640x360 black placeholder. Otherwise it copies the window at full
     * size and probes again after the copy, blanking the pixels if anything changed. With no
     * owner, the probe fails and the frame becomes screen_unavailable.
     */
    private void captureSecondaryFrame(final String id, final boolean streamFrame,
                                       final int frameGen,
                                       final RemoteAssist.ScreenSelection frameScreen) {
        final MainActivity owner = secondaryOwner();
        final Window window = owner == null ? null : owner.remoteAssistSecondaryWindow();
        final WebView webView = owner == null ? null : owner.remoteAssistSecondaryWebView();
        final int navigation = owner == null ? -1 : owner.remoteAssistSecondaryNavigation();
        frameInFlight.set(true);
        probeSecondary(owner, window, webView, navigation,
                SECONDARY_CAPTURE_PROBE_TIMEOUT_MS, prepared -> {
            if (!prepared || selectedScreen != frameScreen) {
                // grabPixels with blanked set builds the black placeholder at the scaled size of
                // 640x360 and delivers it with the given reason.
                grabPixels(id, streamFrame, null, 640, 360, true,
                    "screen_unavailable", frameGen, frameScreen);
                return;
            }
            // Not null: a passed probe means secondaryReady saw this window's decor attached and
            // non-empty.
            View decor = window.peekDecorView();
            final int w = decor.getWidth();
            final int h = decor.getHeight();
            final Bitmap bitmap;
            try {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (Throwable t) {
                frameInFlight.set(false);
                // The allocation failed, so the flag is cleared here because no frame will be
                // delivered.
                emit(RemoteAssist.error("screen.capture", id, "internal"));
                return;
            }
            try {
                // The copy listener runs on the main handler, which is where the second probe must
                // start.
                PixelCopy.request(window, bitmap, code -> {
                    if (code != PixelCopy.SUCCESS) {
                        bitmap.recycle();
                        grabPixels(id, streamFrame, null, 640, 360, true,
                            "capture_failed", frameGen, frameScreen);
                        return;
                    }
                    // The second probe closes the gap between the first probe and the copy.
                    probeSecondary(owner, window, webView, navigation,
                            SECONDARY_CAPTURE_PROBE_TIMEOUT_MS, completed -> {
                        boolean safe = completed && selectedScreen == frameScreen;
                        // Erasing keeps the full dimensions but replaces every pixel with opaque
                        // black before encoding.
                        if (!safe) bitmap.eraseColor(0xFF000000);
                        deliverFrame(id, streamFrame, bitmap, w, h, !safe,
                            safe ? null : "view_changed", frameGen, frameScreen);
                    });
                }, main);
            } catch (Throwable t) {
                bitmap.recycle();
                grabPixels(id, streamFrame, null, 640, 360, true,
                    "capture_failed", frameGen, frameScreen);
            }
        });
    }

    /**
     * Native primary capture. A disabled host or missing decor gives an app_background
     * placeholder. A sensitive window is blanked at its real size. With no web view the window is
     * copied, and grabPixels rechecks it afterwards. With a web view the page is probed first and
     * the frame is blanked if the probe fails.
     */
    private void captureNativeFrame(final String id, final boolean streamFrame,
                                     final int frameGen,
                                     final RemoteAssist.ScreenSelection frameScreen) {
        final Window win = targetWindow();
        View decor = win == null ? null : win.peekDecorView();
        if (!nativeHost.isNativeEnabled() || decor == null ||
                decor.getWidth() <= 0 || decor.getHeight() <= 0) {
            // Set even for a placeholder, because deliverFrame clears it in its finally block.
            frameInFlight.set(true);
            grabPixels(id, streamFrame, null, 640, 360, true,
                "app_background", frameGen, frameScreen);
            return;
        }
        final int w = decor.getWidth();
        final int h = decor.getHeight();
        final WebView page = nativeHost.currentWebView();
        frameInFlight.set(true);
        if (nativeHost.sensitiveWindow(win)) {
            grabPixels(id, streamFrame, win, w, h, true,
                "window_unfocused", frameGen, frameScreen);
        } else if (page == null) {
            grabPixels(id, streamFrame, win, w, h, false, null, frameGen, frameScreen);
        } else {
            probeNativePage(page, safe -> grabPixels(
                id, streamFrame, win, w, h, !safe,
                safe ? null : "untrusted_page", frameGen, frameScreen));
        }
    }

    /**
     * Fails immediately for an untrusted URL. Otherwise it runs the host's safety script under the
     * 300 ms deadline, and succeeds only if the reply passes pageProbeSafe while the host is
     * enabled, the web view is unchanged and the visibility generation is unchanged.
     */
    private void probeNativePage(WebView page, SafetyResult result) {
        if (page == null || !nativeHost.trustedPage(page.getUrl())) {
            result.complete(false);
            return;
        }
        // Captured before the script runs, so a visibility change during the probe turns the
        // result unsafe.
        final int generation = nativeHost.visibilityGeneration();
        AtomicBoolean done = new AtomicBoolean(false);
        Runnable timeout = () -> {
            if (done.compareAndSet(false, true)) result.complete(false);
        };
        main.postDelayed(timeout, SENSITIVE_PROBE_TIMEOUT_MS);
        try {
            page.evaluateJavascript(nativeHost.pageSafetyScript(), value -> {
                if (!done.compareAndSet(false, true)) return;
                main.removeCallbacks(timeout);
                // Check native lifetime and focus on the main thread before
                // trusting the probe and therefore stamping the frame public.
                result.complete(ShellSupport.pageProbeSafe(value)
                    && nativeHost.isNativeEnabled()
                    && nativeHost.currentWebView() == page
                    && nativeHost.visibilityGeneration() == generation);
            });
        } catch (Throwable t) {
            // The timeout is removed first, then the probe completes as unsafe unless it has
            // already completed.
            main.removeCallbacks(timeout);
            if (done.compareAndSet(false, true)) result.complete(false);
        }
    }

    /**
     * The blanked path skips pixel copying entirely and delivers a black bitmap at the scaled
     * size. The other path copies the window at full size, which is four bytes per pixel, so
     * 1080x1920 needs about 8.3 MB. Native mode then rechecks the window after the copy and, if
     * there is a page, probes it again.
     */
    private void grabPixels(final String id, final boolean streamFrame,
                            Window win, final int w, final int h,
                            final boolean blanked, final String blankReason,
                            final int frameGen,
                            final RemoteAssist.ScreenSelection frameScreen) {
        // A released bridge must still clear backpressure, or the flag would stay set.
        if (released) { frameInFlight.set(false); return; }
        if (blanked) {
            // The black placeholder is created already at its scaled size, so the encoder has
            // fewer pixels to process.
            int[] dims = RemoteAssist.scaledFrameSize(w, h);
            Bitmap blank = Bitmap.createBitmap(dims[0], dims[1], Bitmap.Config.ARGB_8888);
            blank.eraseColor(0xFF000000);
            deliverFrame(id, streamFrame, blank, w, h, true, blankReason, frameGen, frameScreen);
            return;
        }
        final Bitmap bmp;
        try {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            Log.e(TAG, "cannot allocate frame bitmap", t);
            frameInFlight.set(false);
            if (!streamFrame) {
                emit(RemoteAssist.error("screen.capture", id, "internal", frameGen));
            }
            return;
        }
        // Taken before the copy, so the post-copy check can detect a window or visibility change
        // that happened during the copy.
        final int capturedVisibilityGeneration =
            nativeHost == null ? 0 : nativeHost.visibilityGeneration();
        final WebView capturedWebView = nativeHost == null ? null : nativeHost.currentWebView();
        try {
            PixelCopy.request(win, bmp, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override public void onPixelCopyFinished(int result) {
                    if (result != PixelCopy.SUCCESS) {
                        // Device lacks/denies PixelCopy, or the surface
                        // is mid-teardown. Report it — never emit a
                        // black frame disguised as a capture.
                        Log.w(TAG, "PixelCopy failed: " + result);
                        bmp.recycle();
                        frameInFlight.set(false);
                        if (!streamFrame) {
                            emit(RemoteAssist.error("screen.capture", id, "internal", frameGen));
                        }
                        return;
                    }
                    // Post-copy recheck closes the probe/copy window. It is
                    // also authoritative for JS-free native surfaces.
                    if (nativeHost != null) {
                        // Any change to enablement, visibility, the target window or window
                        // sensitivity blanks the copied frame rather than sending it.
                        boolean stillSafe = nativeHost.isNativeEnabled() &&
                            nativeHost.visibilityGeneration() == capturedVisibilityGeneration &&
                            targetWindow() == win && !nativeHost.sensitiveWindow(win);
                        if (!stillSafe) {
                            bmp.eraseColor(0xFF000000);
                            deliverFrame(id, streamFrame, bmp, w, h, true,
                                "view_changed", frameGen, frameScreen);
                            return;
                        }
                        // The page existed when the copy started, so it is probed again now that
                        // the pixels are in hand.
                        if (capturedWebView != null) {
                            probeNativePage(capturedWebView, safe -> {
                                if (!safe) bmp.eraseColor(0xFF000000);
                                deliverFrame(id, streamFrame, bmp, w, h, !safe,
                                    safe ? null : "untrusted_page", frameGen, frameScreen);
                            });
                            return;
                        }
                    }
                    // Reached in web-hosted mode, or for a native window with no web view that
                    // passed the post-copy check.
                    deliverFrame(id, streamFrame, bmp, w, h, false, null, frameGen, frameScreen);
                }
            }, main);
        } catch (Throwable t) {
            // No window token yet / dead surface.
            Log.e(TAG, "PixelCopy.request threw", t);
            bmp.recycle();
            frameInFlight.set(false);
            if (!streamFrame) {
                emit(RemoteAssist.error("screen.capture", id, "internal", frameGen));
            }
        }
    }

    /**
     * Encode off the main thread: (re)downscale and re-JPEG under the
     * byte-bounded policy, base64, and deliver {jpeg_base64,w,h} as
     * `data`.
     */
    private void deliverFrame(final String id, final boolean streamFrame,
                              final Bitmap bmp, final int srcW, final int srcH,
                              final boolean blanked, final String blankReason,
                              final int frameGen,
                              final RemoteAssist.ScreenSelection frameScreen) {
        // Encoding loop: start from the first encode parameters, scale to that long edge, and
        // compress to JPEG. nextFrameEncodeStep then returns either smaller parameters to retry
        // with, or null to accept this result. The source bitmap is recycled and the flag cleared
        // in finally, and the envelope is emitted only after that.
        try {
        io.execute(new Runnable() {
            @Override public void run() {
                String out;
                try {
                    RemoteAssist.FrameEncodeParams fp = RemoteAssist.firstFrameEncodeParams();
                    while (true) {
                        int[] dims = RemoteAssist.scaledFrameSize(
                            srcW, srcH, fp.longEdge);
                        Bitmap scaled = bmp;
                        // Scaling is skipped when the bitmap already has the target size;
                        // otherwise a temporary copy is made.
                        if (bmp.getWidth() != dims[0] || bmp.getHeight() != dims[1]) {
                            scaled = Bitmap.createScaledBitmap(
                                bmp, dims[0], dims[1], true);
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        scaled.compress(Bitmap.CompressFormat.JPEG, fp.quality, baos);
                        // Only the temporary scaled copy is recycled here; the source is needed
                        // for a later retry.
                        if (scaled != bmp) scaled.recycle();
                        byte[] bytes = baos.toByteArray();
                        RemoteAssist.FrameEncodeParams next =
                            RemoteAssist.nextFrameEncodeStep(fp, bytes.length);
                        if (next == null) {
                            JSONObject data = new JSONObject();
                            data.put("jpeg_base64",
                                Base64.encodeToString(bytes, Base64.NO_WRAP));
                            data.put("w", dims[0]);
                            data.put("h", dims[1]);
                            data.put("src_w", srcW);
                            data.put("src_h", srcH);
                            data.put("bytes", bytes.length);
                            data.put("quality", fp.quality);
                            // Tells the client that at least one downgrade step was taken.
                            data.put("downgraded", fp.downgraded());
                            data.put("blanked", blanked);
                            data.put("screen", frameScreen.screen);
                            data.put("selection_id", frameScreen.selectionId);
                            if (blankReason != null) data.put("blank_reason", blankReason);
                            if (streamFrame) data.put("frame", true);
                            out = RemoteAssist.envelope("ok",
                                streamFrame ? "screen.stream" : "screen.capture",
                                id, data, null, frameGen);
                            break;
                        }
                        Log.i(TAG, "frame " + bytes.length + "B > cap, "
                            + "downgrading to q" + next.quality
                            + " @" + next.longEdge);
                        fp = next;
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "frame encode failed", t);
                    out = RemoteAssist.error(
                        streamFrame ? "screen.stream" : "screen.capture",
                        id, "internal", frameGen);
                } finally {
                    // Runs on success and on failure alike, after the last use of the source
                    // bitmap.
                    bmp.recycle();
                    frameInFlight.set(false);
                }
                emit(out);
            }
        });
        } catch (Throwable t) {
            // Executor rejection must never leak the copy buffer or wedge
            // the one-frame backpressure flag.
            bmp.recycle();
            // Reached when the executor rejects the task, for example after shutdownNow in
            // release.
            frameInFlight.set(false);
        }
    }

    // ---- input ----

    private void dispatchInput(final RemoteAssist.Command c) {
        // The selection is read once; the secondary check below compares by identity against this
        // snapshot.
        final RemoteAssist.ScreenSelection selection = selectedScreen;
        if (!selection.matches(c.payload)) {
            emit(RemoteAssist.error(c.kind, c.id, "screen_changed"));
            return;
        }
        // Secondary input waits for a fresh probe and runs only if the selection is still the same
        // object, so a reselect made meanwhile cancels it.
        if (selection.secondary()) {
            MainActivity owner = secondaryOwner();
            probeSecondary(owner, owner == null ? null : owner.remoteAssistSecondaryWindow(),
                owner == null ? null : owner.remoteAssistSecondaryWebView(),
                owner == null ? -1 : owner.remoteAssistSecondaryNavigation(), safe -> {
                if (safe && selectedScreen == selection) performInput(c);
                else emit(RemoteAssist.error(c.kind, c.id, "screen_unavailable"));
            });
            return;
        }
        // Web-hosted primary input needs no probe.
        if (nativeHost == null) {
            performInput(c);
            return;
        }
        Window window = targetWindow();
        // A disabled host, a missing window or a sensitive window refuses input outright.
        if (!nativeHost.isNativeEnabled() || window == null ||
                nativeHost.sensitiveWindow(window)) {
            emit(RemoteAssist.error(c.kind, c.id, "forbidden"));
            return;
        }
        WebView page = nativeHost.currentWebView();
        if (page == null) {
            performInput(c);
        } else {
            // After the page probe the window is checked again, because the probe is asynchronous.
            probeNativePage(page, safe -> {
                if (safe && nativeHost.isNativeEnabled() &&
                        targetWindow() == window && !nativeHost.sensitiveWindow(window)) {
                    performInput(c);
                } else {
                    emit(RemoteAssist.error(c.kind, c.id, "forbidden"));
                }
            });
        }
    }

    /**
     * Final checks at the moment of dispatch, then the input is sent. Coordinates are converted
     * against the current decor size, which is echoed back in the reply.
     */
    private void performInput(RemoteAssist.Command c) {
        if (released || (nativeHost != null && !nativeHost.isNativeEnabled())) return;
        if (!selectedScreen.matches(c.payload)) {
            emit(RemoteAssist.error(c.kind, c.id, "screen_changed"));
            return;
        }
        final Window win = targetWindow();
        // The sensitivity check applies only to the native primary window; secondary input was
        // already probed.
        if (nativeHost != null && !selectedScreen.secondary() &&
                (win == null || nativeHost.sensitiveWindow(win))) {
            emit(RemoteAssist.error(c.kind, c.id, "forbidden"));
            return;
        }
        View decor = win == null ? null : win.peekDecorView();
        if (decor == null || decor.getWidth() <= 0 || decor.getHeight() <= 0) {
            emit(RemoteAssist.error(c.kind, c.id, "internal"));
            return;
        }
        int w = decor.getWidth();
        int h = decor.getHeight();
        try {
            if ("input.tap".equals(c.kind)) {
                // toPixel converts the command's coordinate into a pixel within this decor's
                // width, and the next call does the same for height.
                int x = RemoteAssist.toPixel(c.x1(), w);
                int y = RemoteAssist.toPixel(c.y1(), h);
                // Both events share the down time. The up event is stamped 60 ms later, which
                // gives a short press rather than a long one.
                long t = SystemClock.uptimeMillis();
                sendTouch(decor, MotionEvent.ACTION_DOWN, x, y, t, t);
                sendTouch(decor, MotionEvent.ACTION_UP, x, y, t, t + 60);
                emit(RemoteAssist.envelope("ok", c.kind, c.id, xy(x, y, w, h), null));
            } else if ("input.swipe".equals(c.kind)) {
                // swipePath supplies the points, and the duration is split evenly across them. For
                // 300 ms over 10 points the step is 30 ms: moves at 30 to 270 ms and the up event
                // at 300 ms. The step never drops below 1 ms.
                int[][] path = RemoteAssist.swipePath(
                    c.x1(), c.y1(), c.x2(), c.y2(), w, h);
                long t0 = SystemClock.uptimeMillis();
                long step = Math.max(1, c.swipeMs() / path.length);
                sendTouch(decor, MotionEvent.ACTION_DOWN,
                    path[0][0], path[0][1], t0, t0);
                for (int i = 1; i < path.length; i++) {
                    sendTouch(decor, MotionEvent.ACTION_MOVE,
                        path[i][0], path[i][1], t0, t0 + step * i);
                }
                sendTouch(decor, MotionEvent.ACTION_UP,
                    path[path.length - 1][0], path[path.length - 1][1],
                    t0, t0 + step * path.length);
                emit(RemoteAssist.envelope("ok", c.kind, c.id,
                    xy(path[path.length - 1][0], path[path.length - 1][1], w, h), null));
            } else { // input.text
                final String text = c.text();
                // Replace mode edits the focused field directly instead of typing key events.
                if (c.replaceText()) {
                    replaceNativeText(c, win, decor);
                    return;
                }
                // Map the logical text to key events dispatched on the
                // decor view. Unmappable characters produce an explicit
                // error rather than partial typing.
                KeyCharacterMap kcm = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
                KeyEvent[] events = kcm.getEvents(text.toCharArray());
                if (events == null) {
                    emit(RemoteAssist.error(c.kind, c.id, "unsupported"));
                    return;
                }
                // The chars count is the text's UTF-16 length, not the number of key events.
                for (KeyEvent ev : events) decor.dispatchKeyEvent(ev);
                emit(RemoteAssist.envelope("ok", c.kind, c.id, json("chars", text.length()), null));
            }
        } catch (Throwable t) {
            Log.e(TAG, "dispatchInput failed", t);
            emit(RemoteAssist.error(c.kind, c.id, "internal"));
        }
    }

    /**
     * ShellSupport picks the first rejection reason from the current state. If there is none, the
     * whole snapshot is rechecked on this thread before mutating, the field's content is replaced
     * in full and the caret moves to the end.
     */
    private void replaceNativeText(RemoteAssist.Command c, Window window, View decor)
            throws Exception {
        // The value -1 is used only without a native host; execute already rejects replace mode in
        // that case.
        int capturedVisibility = nativeHost == null ? -1 : nativeHost.visibilityGeneration();
        View focused = decor.findFocus();
        String rejection = ShellSupport.textReplacementError(
            nativeHost != null && nativeHost.isNativeEnabled(),
            nativeHost != null && nativeHost.sensitiveWindow(window),
            nativeHost != null && nativeHost.currentWebView() != null,
            focused instanceof EditText,
            focused != null && focused.hasFocus(),
            focused != null && focused.isEnabled());
        if (rejection != null) {
            emit(RemoteAssist.error(c.kind, c.id, rejection));
            return;
        }
        EditText field = (EditText) focused;
        // Re-check the full authority snapshot on this main-thread
        // mutation boundary. Null WebView is part of the snapshot, not
        // a proxy for authority.
        if (!nativeHost.isNativeEnabled() ||
                nativeHost.visibilityGeneration() != capturedVisibility ||
                nativeHost.currentWebView() != null ||
                targetWindow() != window || window.peekDecorView() != decor ||
                decor.findFocus() != field ||
                !field.hasFocus() || !field.isEnabled() || !field.isAttachedToWindow() ||
                !field.isShown() || nativeHost.sensitiveWindow(window)) {
            emit(RemoteAssist.error(c.kind, c.id, "forbidden"));
            return;
        }
        Editable editable = field.getText();
        // Replaces the whole current content, from index 0 to its length.
        editable.replace(0, field.length(), c.text());
        field.setSelection(field.length());
        JSONObject result = json("chars", c.text().length());
        result.put("replaced", true);
        emit(RemoteAssist.envelope("ok", c.kind, c.id, result, null));
    }

    private void sendTouch(View target, int action, int x, int y,
                           long downTime, long eventTime) {
        // A single-pointer event with no meta state.
        MotionEvent ev = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        try {
            // Marked as touchscreen input so views handle it as a touch.
            ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            target.dispatchTouchEvent(ev);
        } finally {
            // Always recycled, even if dispatch throws.
            ev.recycle();
        }
    }

    // ---- logcat ----

    private void dumpLogcat(final String id) {
        // Reads a one-shot dump from a child process and keeps the tail when it grows past the
        // bound. The text is redacted before it is emitted, and the process is destroyed on every
        // path.
        Process p = null;
        try {
            // API 24+ scopes logcat to our own process via --pid.
            String[] argv;
            // -d dumps and exits, and -t 2000 limits the dump to the last 2000 lines. On API 24
            // and above --pid restricts it to this process.
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                argv = new String[]{"logcat", "-d", "-t", "2000",
                    "--pid=" + android.os.Process.myPid()};
            } else {
                argv = new String[]{"logcat", "-d", "-t", "2000"};
            }
            p = Runtime.getRuntime().exec(argv);
            BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream()));
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int n;
            while ((n = r.read(buf)) > 0) {
                sb.append(buf, 0, n);
                // Once the buffer exceeds 512K characters it is cut to its last 60K, minus any
                // partial first line. For example, at 520K it drops to about 60K and reading
                // continues.
                if (sb.length() > LOGCAT_READ_MAX_CHARS) {
                    // Keep the tail, which has the freshest crashes.
                    String tail = sb.substring(sb.length() - 60 * 1024);
                    sb.setLength(0);
                    sb.append(RemoteAssist.dropPartialFirstLine(tail));
                }
            }
            r.close();
            // The text is redacted by RemoteAssist.redactLogcat before
            // it is emitted.
            JSONObject data = new JSONObject();
            data.put("text", RemoteAssist.redactLogcat(sb.toString()));
            emit(RemoteAssist.envelope("ok", "logcat.dump", id, data, null));
        } catch (Throwable t) {
            Log.e(TAG, "logcat dump failed", t);
            emit(RemoteAssist.error("logcat.dump", id, "internal"));
        } finally {
            // Destroyed even if reading failed, so the child never outlives the dump.
            if (p != null) p.destroy();
        }
    }

    // ---- prefs (tokens masked by RemoteAssist.maskPrefs) ----

    private String dumpPrefs(String id) {
        // Reads the default preferences on the calling thread, and the values are masked before
        // they are returned.
        try {
            Map<String, ?> all = PreferenceManager
                .getDefaultSharedPreferences(application).getAll();
            JSONObject data = new JSONObject();
            data.put("prefs", RemoteAssist.maskPrefs(all));
            return RemoteAssist.envelope("ok", "prefs.dump", id, data, null);
        } catch (Throwable t) {
            Log.e(TAG, "prefs dump failed", t);
            return RemoteAssist.error("prefs.dump", id, "internal");
        }
    }

    // ---- navigation ----

    /**
     * Returns to the main screen: Settings returns on its own, other
     * activities hand off to StartupActivity, and MainActivity is left
     * as it is.
     */
    private boolean returnToMain() {
        // Returns false only when there is no target or the native host is disabled. An activity
        // that is already MainActivity counts as success without navigating.
        Activity a = targetActivity();
        if (a == null) return false;
        if (nativeHost != null && !nativeHost.isNativeEnabled()) return false;
        if (a instanceof SettingsActivity) {
            ((SettingsActivity) a).returnToMain();
        } else if (!(a instanceof MainActivity)) {
            Intent i = new Intent(a, StartupActivity.class);
            // Clear-top with single-top reuses an existing StartupActivity and finishes the
            // activities above it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("remote_assist_auto_enter", true);
            a.startActivity(i);
        }
        return true;
    }

    private void openSettings() {
        try {
            Activity a = targetActivity();
            if (a == null) return;
            if (nativeHost != null && !nativeHost.isNativeEnabled()) return;
            Intent i = new Intent(a, SettingsActivity.class);
            // NEW_TASK allows the start from whichever activity is targeted.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only the web-hosted bridge marks Settings as opened by
            // remote assist.
            if (nativeHost == null) {
                i.putExtra("remote_assist_opened", true);
            }
            a.startActivity(i);
        } catch (Throwable t) {
            Log.e(TAG, "settings.open failed", t);
        }
    }

    // ---- helpers ----

    private void emit(final String envelope) {
        // A null envelope is ignored.
        if (envelope == null) return;
        // Results are delivered on the main thread and dropped once the
        // bridge is released.
        main.post(new Runnable() {
            @Override public void run() {
                if (released) return;
                if (nativeResult != null) {
                    // A disabled native host discards every result.
                    if (!nativeHost.isNativeEnabled()) return;
                    try {
                        JSONObject result = new JSONObject(envelope);
                        JSONObject data = result.optJSONObject("data");
                        // Drop stream frames from a superseded generation.
                        if (data != null && data.optBoolean("frame") &&
                                result.optInt("gen", -1) != gen.current()) return;
                        nativeResult.onResult(envelope);
                    } catch (Exception e) {}
                    return;
                }
                try {
                    // The envelope is quoted as a JavaScript string literal, and the call is
                    // wrapped in try so a page without the result function does not throw.
                    webView.evaluateJavascript(
                        "try{__remoteAssistResult(" + JSONObject.quote(envelope) + ")}catch(e){}",
                        null);
                } catch (Throwable t) {
                    Log.w(TAG, "emit failed", t);
                }
            }
        });
    }

    /**
     * Returns an object with one key; a rejected put leaves it empty rather than throwing.
     */
    private static JSONObject json(String key, Object value) {
        JSONObject o = new JSONObject();
        try { o.put(key, value); } catch (Throwable ignored) {}
        return o;
    }

    /**
     * Point plus window size, so the client can map the pixel result back onto the frame it saw.
     */
    private static JSONObject xy(int x, int y, int winW, int winH) {
        JSONObject o = new JSONObject();
        try {
            o.put("x", x);
            o.put("y", y);
            o.put("win_w", winW);
            o.put("win_h", winH);
        } catch (Throwable ignored) {}
        return o;
    }
}
