/*
 * Runs a native remote-assist session on the device. A single static instance registers with the
 * support server, or restores a stored registration, then polls the server once a second on one
 * background thread. Operator commands go to a RemoteAssistBridge, and its results, screen frames
 * and events are uploaded back. The network executor does heartbeats, command polling and uploads,
 * while the main looper runs bridge calls, banners and the one-second clock; stateLock guards
 * session identity and progress, and outboxLock guards queued events and frames. After start or
 * restoreIfNeeded, networkTick drives everything until finish closes the controller once and
 * retires its token.
 */
package com.pelrovio.admin_rest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class NativeRemoteAssistController implements RemoteAssistBridge.NativeHost {
    /**
     * The one live controller. Static entry points copy it into a local once, so a finish that
     * clears it between two reads cannot turn a passed null check into a null dereference.
     */
    private static volatile NativeRemoteAssistController instance;
    /**
     * Set before the first start or restore, so a stored registration is only resumed once per
     * process, even if that restore fails.
     */
    private static boolean restoreAttempted;
    /**
     * Support tokens whose DELETE is running or being retried. It is shared by all controllers so
     * that register, restore and finish never retire the same token twice at once.
     */
    private static final Set<String> retirements = new HashSet<>();
    private final Application app;
    private final boolean continuous;
    private final ShellSupportStore store;
    private final String apiBase = "https://support.shellhost.example";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService network =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Monotonic baseline passed with the wall clock to ShellSupport.deadline, so server expiry
     * times become elapsedRealtime deadlines that wall-clock changes cannot shift.
     */
    private final long startedElapsed = SystemClock.elapsedRealtime();
    private final Object stateLock = new Object();
    private JSONObject saved;
    private String savedSessionId = "";
    /**
     * Registration-phase limit of 30 minutes, for example elapsed 1,000,000 ms gives 2,800,000 ms.
     * register and restore replace it with Long.MAX_VALUE for continuous mode or a server-derived
     * time otherwise.
     */
    private volatile long deadline = startedElapsed + 30 * 60_000L;
    /**
     * Zero until shortenSession first sets it. The deadline checks only consult it while sessionId
     * is non-empty.
     */
    private volatile long sessionDeadline;
    private volatile String token = "";
    private volatile String supportCode = "";
    private volatile String sessionId = "";
    private volatile String operatorName = "";
    /**
     * Highest command seq accepted for the current session. Commands at or below it are skipped,
     * and in continuous mode it is persisted through saveProgress before it advances.
     */
    private volatile int lastSeq;
    private volatile String status;
    private volatile boolean closed;
    private ScheduledFuture<?> ticker;
    private WeakReference<Activity> foreground = new WeakReference<>(null);
    /**
     * Generation counter bumped on every foreground, pause, navigation or close. Asynchronous
     * callbacks compare a snapshot against it to detect that the page or activity changed under
     * them.
     */
    private volatile int visibility;
    /**
     * Elapsed-time schedules used only on the network thread. connectionEnded resets both to zero
     * so the next tick heartbeats and polls at once.
     */
    private long nextHeartbeat;
    private long nextCommands;
    /**
     * bound records a successful /bind for the current page; bindInFlight blocks overlapping
     * attempts. pageNavigated clears both.
     */
    private boolean bound;
    private boolean bindInFlight;
    private RemoteAssistBridge bridge;
    private final Object outboxLock = new Object();
    /**
     * outbox holds at most 100 events, and captures holds at most 8 frames requested by commands.
     * pendingFrame keeps only the newest streamed frame, so each new one overwrites the last.
     */
    private final ArrayDeque<JSONObject> outbox = new ArrayDeque<>();
    private final ArrayDeque<Frame> captures = new ArrayDeque<>();
    private final ShellSupport.FrameGate streamGate = new ShellSupport.FrameGate();
    private Frame pendingFrame;
    /**
     * Keyed by Activity identity. It is read and changed only on the main thread by the lifecycle
     * callbacks, clockTick and finish.
     */
    private final Map<Activity, Banner> banners = new IdentityHashMap<>();
    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        public void onActivityResumed(Activity activity) { onForeground(activity); }
        // Clears the tracked activity only if it is the one paused, and bumps the generation so a
        // pending bind result for it is discarded.
        public void onActivityPaused(Activity activity) {
            if (foreground.get() == activity) { foreground.clear(); visibility++; }
        }
        public void onActivityDestroyed(Activity activity) {
            if (foreground.get() == activity) { foreground.clear(); visibility++; }
            // Dropping the banner here keeps the map from holding a destroyed activity and its
            // content view.
            removeBanner(activity);
        }
        public void onActivityCreated(Activity activity, Bundle state) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    };
    /**
     * Main-thread deadline check that also repaints every banner once a second. It reposts itself
     * until it expires the controller or finish removes it.
     */
    private final Runnable clockTick = new Runnable() {
        public void run() {
            if (closed) return;
            long now = SystemClock.elapsedRealtime();
            if (now >= deadline || (!sessionId.isEmpty() && now >= sessionDeadline)) {
                finish("device", R.string.remote_assist_expired);
                return;
            }
            for (Map.Entry<Activity, Banner> entry : banners.entrySet()) {
                repaint(entry.getKey(), entry.getValue());
            }
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Only sets fields. The static factories register the lifecycle callbacks, post the clock and
     * queue register or restore afterwards.
     */
    private NativeRemoteAssistController(Activity activity, boolean continuous) {
        this.continuous = continuous;
        app = activity.getApplication();
        store = new ShellSupportStore(app);
        status = app.getString(R.string.remote_assist_connecting);
    }

    /**
     * True only while an instance exists and passes its own isNativeEnabled check.
     */
    static boolean enabled() {
        NativeRemoteAssistController current = instance;
        return current != null && current.isNativeEnabled();
    }

    /**
     * Resumes a stored registration at most once, only on API 26 and above and only when no
     * controller exists. Only continuous registrations are written to the store, so the restored
     * controller is always continuous.
     */
    static void restoreIfNeeded(Activity activity) {
        if (restoreAttempted || instance != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (!new ShellSupportStore(activity).exists()) {
            return;
        }
        // Set before the controller is built, so a restore that fails does not run again on the
        // next activity.
        restoreAttempted = true;
        NativeRemoteAssistController current = new NativeRemoteAssistController(activity, true);
        instance = current;
        current.app.registerActivityLifecycleCallbacks(current.lifecycle);
        current.onForeground(activity);
        current.main.post(current.clockTick);
        current.network.execute(current::restore);
    }

    /**
     * Does nothing while a controller is enabled. Otherwise it closes any leftover instance, for
     * example one already past its deadline, before building a new one. Below API 26 it only shows
     * the unsupported message.
     */
    static void start(Activity activity, boolean continuous) {
        if (enabled()) return;
        // Stops restoreIfNeeded from later resurrecting a stored registration beside this fresh
        // one.
        restoreAttempted = true;
        NativeRemoteAssistController previous = instance;
        if (previous != null) previous.finish("device", R.string.remote_assist_expired);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            TextView status = activity.findViewById(R.id.remoteAssistStatus);
            if (status != null) {
                status.setVisibility(View.VISIBLE);
                status.setText(R.string.remote_assist_unsupported);
            }
            return;
        }
        NativeRemoteAssistController controller = new NativeRemoteAssistController(activity, continuous);
        instance = controller;
        controller.app.registerActivityLifecycleCallbacks(controller.lifecycle);
        controller.onForeground(activity);
        controller.main.post(controller.clockTick);
        // Registration runs on the network thread, and the one-second ticker is only scheduled
        // once it succeeds.
        controller.network.execute(controller::register);
    }

    static void stopByStaff() {
        NativeRemoteAssistController current = instance;
        if (current != null) current.finish("staff", R.string.remote_assist_ended);
    }

    /**
     * A new page invalidates any earlier binding. The generation bump makes an in-flight token
     * read or /bind from the old page leave bound false.
     */
    static void pageNavigated(MainActivity ignored) {
        NativeRemoteAssistController current = instance;
        if (current == null || current.closed) return;
        current.visibility++;
        current.bound = false;
        current.bindInFlight = false;
    }

    /**
     * Retries binding once the page has loaded and its localStorage can be read.
     */
    static void pageFinished(MainActivity ignored) {
        NativeRemoteAssistController current = instance;
        if (current != null && !current.closed) current.tryBind();
    }

    /**
     * Ignores activities of other packages. Only the startup, settings and main activities get a
     * banner and a bind attempt.
     */
    private void onForeground(Activity activity) {
        if (closed || !app.getPackageName().equals(activity.getPackageName())) return;
        foreground = new WeakReference<>(activity);
        visibility++;
        if (activity instanceof StartupActivity || activity instanceof SettingsActivity
                || activity instanceof MainActivity) {
            showBanner(activity);
            if (activity instanceof MainActivity) ((MainActivity) activity).nativeRemoteAssistChanged();
            tryBind();
        }
    }

    /**
     * Runs on the network thread. Any mismatch of api_base, failed validity check or exception
     * disables the store and finishes with the failed message. A controller closed meanwhile
     * retires the loaded token instead of resuming.
     */
    private void restore() {
        try {
            JSONObject stored = store.load();
            if (!apiBase.equals(stored.optString("api_base"))
                    || !ShellSupport.validRegistration(stored, System.currentTimeMillis(), true)
                    || !ShellSupport.validNativeMode(stored, System.currentTimeMillis(), true)) {
                throw new IllegalStateException();
            }
            synchronized (stateLock) {
                if (closed) {
                    retireRegistration(stored.optString("support_token"));
                    return;
                }
                saved = stored;
                token = stored.getString("support_token");
                supportCode = stored.getString("support_code");
                // A store that has been turned off ends the session as if staff stopped it,
                // without scheduling any ticks.
                if (!store.enabled()) {
                    main.post(() -> finish("staff", R.string.remote_assist_ended));
                    return;
                }
                // Resuming the saved session id and seq lets acceptSession continue polling from
                // the last command already handled.
                savedSessionId = stored.optString("session_id");
                lastSeq = Math.max(0, stored.optInt("last_seq"));
                deadline = Long.MAX_VALUE;
                ticker = network.scheduleWithFixedDelay(this::networkTick, 0, 1, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            synchronized (stateLock) {
                if (closed) return;
                store.disable();
            }
            main.post(() -> finish("device", R.string.remote_assist_failed));
        }
    }

    /**
     * Called under stateLock. It is a no-op in temporary mode or before a registration is saved. A
     * save failure is thrown so callers finish with the failed message instead of advancing
     * lastSeq.
     */
    private void saveProgress(String id, int seq) throws Exception {
        if (!continuous || saved == null) return;
        saved.put("session_id", id).put("last_seq", seq);
        store.save(saved, false);
    }

    /**
     * Runs on the network thread. A body with no bearer token, then validation, then state
     * publication under stateLock. Any failure retires a token the server already issued and
     * finishes.
     */
    private void register() {
        String createdToken = "";
        try {
            if (!ShellSupport.allowedApiBase(apiBase)) {
                throw new IllegalStateException();
            }
            JSONObject request = new JSONObject()
                    .put("device_name", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("device_model", Build.MODEL)
                    .put("app_version", "1.0.0-Preview")
                    .put("version_code", 33810)
                    .put("os_version", "Android " + Build.VERSION.RELEASE)
                    .put("continuous", continuous)
                    .put("persistent", continuous);
            JSONObject response = request("POST", "/register", "",
                    request.toString().getBytes(StandardCharsets.UTF_8), null, null);
            // Taken before validation so the catch can still retire a token from a response that
            // fails the checks.
            createdToken = response.optString("support_token");
            if (!ShellSupport.validRegistration(response, System.currentTimeMillis(), continuous)
                    || !ShellSupport.validNativeMode(response, System.currentTimeMillis(), continuous)) {
                throw new IllegalStateException();
            }
            boolean closedDuringRegistration;
            synchronized (stateLock) {
                closedDuringRegistration = closed;
                if (!closed) {
                    if (continuous) {
                        // Stores a copy of the response plus api_base, so restore can reject a
                        // store written for a different server.
                        saved = new JSONObject(response.toString()).put("api_base", apiBase);
                        store.save(saved, true);
                    }
                    token = createdToken;
                    supportCode = response.getString("support_code");
                    deadline = continuous ? Long.MAX_VALUE : ShellSupport.deadline(
                            startedElapsed, SystemClock.elapsedRealtime(),
                            System.currentTimeMillis(), response.getLong("expires_at"));
                    status = app.getString(R.string.remote_assist_waiting);
                    ticker = network.scheduleWithFixedDelay(this::networkTick, 0, 1, TimeUnit.SECONDS);
                }
            }
            // Retired outside the lock because retirement makes a blocking network call.
            if (closedDuringRegistration) retireRegistration(createdToken);
        } catch (Exception e) {
            if (!createdToken.isEmpty()) retireRegistration(createdToken);
            main.post(() -> finish("device", R.string.remote_assist_failed));
        }
    }

    /**
     * Runs every second on the network thread: deadline check, a heartbeat every 5 s, then frame
     * and event uploads, then a command poll every 2 s while a session is active.
     */
    private void networkTick() {
        if (closed) return;
        // Set once the heartbeat is done; later HTTP failures concern the session only.
        boolean inSession = false;
        try {
            long now = SystemClock.elapsedRealtime();
            if (now >= deadline || (!sessionId.isEmpty() && now >= sessionDeadline)) {
                main.post(() -> finish("device", R.string.remote_assist_expired));
                return;
            }
            // For example a heartbeat at 10,000 ms sets 15,000, so ticks at 11,000 to 14,000 skip
            // straight to the session work.
            if (now >= nextHeartbeat) {
                nextHeartbeat = now + 5_000L;
                JSONObject heartbeat = request("POST", "/heartbeat", token,
                        new byte[]{'{', '}'}, null, null);
                // finish may have run during the blocking request.
                if (closed) return;
                long heartbeatExpiry = heartbeat.optLong("expires_at");
                if (!ShellSupport.validNativeMode(heartbeat, System.currentTimeMillis(), continuous)) {
                    main.post(() -> finish("device", R.string.remote_assist_ended));
                    return;
                }
                // Temporary deadlines only ever shrink, so a heartbeat cannot extend the
                // controller past an earlier expiry.
                if (!continuous) {
                    deadline = Math.min(deadline, ShellSupport.deadline(
                            startedElapsed, SystemClock.elapsedRealtime(),
                            System.currentTimeMillis(), heartbeatExpiry));
                }
                JSONObject active = heartbeat.optJSONObject("session");
                if (active != null && active.optBoolean("active")) acceptSession(active);
                else if (!sessionId.isEmpty()) {
                    connectionEnded();
                    // In temporary mode connectionEnded has already queued finish, so nothing more
                    // is done.
                    if (!continuous) return;
                }
                status = app.getString(sessionId.isEmpty() ? R.string.remote_assist_waiting
                        : R.string.remote_assist_connected);
                // Posted to the main thread because binding reads the WebView, and the token is
                // known by now.
                main.post(this::tryBind);
            }
            // Snapshot of the session. After each blocking call it is compared with sessionId, so
            // work for a replaced session stops.
            String id = sessionId;
            if (closed || id.isEmpty()) return;
            // From here HTTP errors concern the session, which lets continuous mode fall back to
            // waiting instead of finishing.
            inSession = true;
            flushFrame(id);
            flushEvents(id);
            if (closed || !id.equals(sessionId) || now < nextCommands) return;
            nextCommands = now + 2_000L;
            // Asks only for commands after lastSeq. The loop below still filters, because the
            // server may repeat some.
            JSONObject commands = request("GET", "/sessions/" + id + "/commands?since=" + lastSeq,
                    token, null, null, null);
            if (closed || !id.equals(sessionId)) return;
            JSONObject active = commands.optJSONObject("session");
            if (active == null || !active.optBoolean("active")) {
                connectionEnded();
                return;
            }
            shortenSession(active);
            JSONArray array = commands.optJSONArray("commands");
            if (array == null) return;
            for (int i = 0; i < array.length(); i++) {
                JSONObject command = array.optJSONObject(i);
                if (command == null) continue;
                int seq = command.optInt("seq");
                if (seq <= lastSeq) continue;
                // Progress is persisted and lastSeq advanced under the lock before the command is
                // queued to run. A command is never executed past progress that failed to save.
                synchronized (stateLock) {
                    if (closed || !id.equals(sessionId)) return;
                    try {
                        saveProgress(id, seq);
                    } catch (Exception e) {
                        main.post(() -> finish("device", R.string.remote_assist_failed));
                        return;
                    }
                    lastSeq = seq;
                }
                // Commands run on the main thread in the order received, each tagged with its
                // session id so a stale one is ignored.
                main.post(() -> executeCommand(id, command, seq));
            }
        } catch (HttpFailure failure) {
            // For example a 404 during a continuous session only ends that session and returns to
            // waiting. 401 always finishes the controller, and codes such as 500 just show offline
            // and retry on the next tick.
            if (continuous && inSession
                    && (failure.code == 403 || failure.code == 404 || failure.code == 410)) {
                connectionEnded();
            } else if (failure.code == 401 || failure.code == 403 || failure.code == 404
                    || failure.code == 410) {
                main.post(() -> finish("device", R.string.remote_assist_ended));
            } else {
                status = app.getString(R.string.remote_assist_offline);
            }
        } catch (Exception e) {
            status = app.getString(R.string.remote_assist_offline);
        }
    }

    /**
     * Temporary mode finishes the whole controller. Continuous mode clears the session under
     * stateLock, resets both schedules, drops queued uploads and releases the bridge on the main
     * thread, returning to waiting.
     */
    private void connectionEnded() {
        if (!continuous) {
            main.post(() -> finish("device", R.string.remote_assist_ended));
            return;
        }
        synchronized (stateLock) {
            if (closed) return;
            sessionId = "";
            operatorName = "";
        }
        nextCommands = 0;
        nextHeartbeat = 0;
        status = app.getString(R.string.remote_assist_waiting);
        synchronized (outboxLock) {
            outbox.clear();
            pendingFrame = null;
            captures.clear();
        }
        main.post(() -> {
            if (bridge != null) {
                bridge.release();
                bridge = null;
            }
            // completed and the bridge are main-thread state, so they are reset in the posted task
            // rather than here.
            completed.clear();
            streamGate.learn(-1, false);
        });
    }

    /**
     * Called from the heartbeat on the network thread. An invalid session expires the controller,
     * and the same id only refreshes its deadline. A different id replaces an active session in
     * continuous mode or finishes in temporary mode.
     */
    private void acceptSession(JSONObject active) {
        if (!ShellSupport.validSession(active, System.currentTimeMillis(), continuous)
                || !ShellSupport.validNativeMode(active, System.currentTimeMillis(), continuous)) {
            main.post(() -> finish("device", R.string.remote_assist_expired));
            return;
        }
        String id = active.optString("id");
        synchronized (stateLock) {
            if (closed) return;
            if (id.equals(sessionId)) {
                shortenSession(active);
                return;
            }
            if (!sessionId.isEmpty()) {
                if (!continuous) {
                    main.post(() -> finish("device", R.string.remote_assist_ended));
                    return;
                }
                connectionEnded();
            }
            // For example with saved session s1 at seq 7, a heartbeat for s1 resumes polling after
            // 7, while any other id starts from 0.
            int seq = id.equals(savedSessionId) ? lastSeq : 0;
            try {
                saveProgress(id, seq);
            } catch (Exception e) {
                main.post(() -> finish("device", R.string.remote_assist_failed));
                return;
            }
            lastSeq = seq;
            savedSessionId = id;
            // Setting the deadline before publishing sessionId means any reader that sees the new
            // id through the volatile write also sees its deadline.
            shortenSession(active);
            sessionId = id;
            operatorName = RemoteAssist.redact(active.optString("initiated_by_name"));
        }
        // Queued events and frames belong to the previous session, so they are discarded before
        // the new one starts.
        synchronized (outboxLock) {
            outbox.clear();
            pendingFrame = null;
            captures.clear();
        }
        // The session may have changed again before this runs, hence the recheck. The bridge
        // callback also rechecks, so results from this bridge are dropped once its session is
        // gone.
        main.post(() -> {
            if (closed || !id.equals(sessionId)) return;
            if (bridge != null) bridge.release();
            completed.clear();
            bridge = new RemoteAssistBridge(app, this, json -> {
                if (closed || !id.equals(sessionId)) return;
                onBridgeResult(json);
            });
            enqueue(event("device_joined", 0, null, new JSONObject()));
            // The immediate reply carries the stream generation, which learnStream feeds to the
            // stream gate.
            learnStream(bridge.execNative("screen.stream", "stream", object("on", true)));
        });
    }

    /**
     * An invalid session gets a deadline of now, so the next check expires it. Continuous sessions
     * have no limit, and temporary ones only shrink: a current 500,000 with next 480,000 becomes
     * 480,000, while a next of 520,000 leaves 500,000. Zero means unset.
     */
    private void shortenSession(JSONObject active) {
        if (!ShellSupport.validSession(active, System.currentTimeMillis(), continuous)
                || !ShellSupport.validNativeMode(active, System.currentTimeMillis(), continuous)) {
            sessionDeadline = SystemClock.elapsedRealtime();
            return;
        }
        if (continuous) {
            sessionDeadline = Long.MAX_VALUE;
            return;
        }
        long expiry = active.optLong("expires_at");
        long next = ShellSupport.deadline(startedElapsed, SystemClock.elapsedRealtime(),
                System.currentTimeMillis(), expiry);
        sessionDeadline = sessionDeadline == 0 ? next : Math.min(sessionDeadline, next);
    }

    /**
     * Command seqs whose result has been queued, kept on the main thread. It stops a timeout and a
     * late bridge result from both reporting the same seq.
     */
    private final java.util.Set<Integer> completed = new java.util.HashSet<>();

    /**
     * Main-thread command runner. It silently ignores commands for a stale session, a missing
     * bridge or a disabled controller.
     */
    private void executeCommand(String id, JSONObject command, int seq) {
        if (closed || !id.equals(sessionId) || bridge == null || !isNativeEnabled()) return;
        if (ShellSupport.expiredInput(command)) {
            enqueue(event("command_result", seq, "timeout", object("error", "command_expired")));
            return;
        }
        String kind = command.optString("kind");
        JSONObject data = command.optJSONObject("payload");
        if (data == null) data = new JSONObject();
        // The correlation id is c followed by the seq, for example c42, which onBridgeResult
        // parses back to 42.
        String immediate = bridge.execNative(kind, "c" + seq, data);
        learnStream(immediate);
        try {
            JSONObject answer = new JSONObject(immediate);
            if (!"pending".equals(answer.optString("status"))) {
                // A refused envelope comes back without an id; it is still this seq's result.
                onBridgeResult(answer.has("id") ? immediate : answer.put("id", "c" + seq).toString());
                return;
            }
            // A pending command gets 8 s. If no bridge result has marked the seq complete by then,
            // a timeout is reported and the seq is marked so a late result is dropped.
            main.postDelayed(() -> {
                if (!closed && id.equals(sessionId) && !completed.contains(seq)) {
                    enqueue(event("command_result", seq, "timeout",
                            object("error", "native_timeout")));
                    rememberCompleted(seq);
                }
            }, 8_000L);
        } catch (Exception error) {
            // Reached when the immediate reply is not JSON. onBridgeResult swallows its own
            // errors.
            enqueue(event("command_result", seq, "error", object("error", "native_error")));
        }
    }

    /**
     * Once over 512 entries it keeps only seqs within 256 of lastSeq. For example lastSeq 1000
     * removes every value below 744.
     */
    private void rememberCompleted(int seq) {
        completed.add(seq);
        if (completed.size() > 512) completed.removeIf(value -> value < lastSeq - 256);
    }

    /**
     * A screen.select reply with a gen records that generation with streaming off. A screen.stream
     * reply carrying a stream flag records its generation and flag. Either way it drops the
     * pending frame so a frame from the old stream state is not uploaded, and unparsable replies
     * are ignored.
     */
    private void learnStream(String json) {
        try {
            JSONObject response = new JSONObject(json);
            JSONObject data = response.optJSONObject("data");
            if ("screen.select".equals(response.optString("kind")) && response.has("gen")) {
                streamGate.learn(response.optInt("gen", -1), false);
                synchronized (outboxLock) { pendingFrame = null; }
                return;
            }
            if ("screen.stream".equals(response.optString("kind")) && data != null
                    && data.has("stream")) {
                streamGate.learn(response.optInt("gen", -1), data.optBoolean("stream"));
                synchronized (outboxLock) { pendingFrame = null; }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Handles both immediate and asynchronous bridge replies on the main thread. Command replies
     * become command_result events, frames become uploads, and a stream stop becomes a log event.
     */
    private void onBridgeResult(String json) {
        if (closed || !isNativeEnabled() || sessionId.isEmpty()) return;
        try {
            JSONObject response = new JSONObject(json);
            String corr = response.optString("id");
            // c12 gives 12, any id not starting with c gives 0. A malformed id like cx throws, and
            // the catch below drops the reply.
            int seq = corr.startsWith("c") ? Integer.parseInt(corr.substring(1)) : 0;
            JSONObject data = response.optJSONObject("data");
            boolean hasFrame = data != null && data.has("jpeg_base64");
            boolean isFrame = data != null && data.optBoolean("frame");
            // Frames from a generation the stream gate does not allow are discarded before any
            // other work.
            if (isFrame && !streamGate.allows(response.optInt("gen", -1))) return;
            JSONObject result = null;
            // A non-frame stream-off reply that the gate confirms stops the current generation
            // drops the pending frame and logs the cap.
            if (!isFrame && "screen.stream".equals(response.optString("kind"))
                    && data != null && data.has("stream") && !data.optBoolean("stream")
                    && streamGate.stopCurrent(response.optInt("gen", -1))) {
                synchronized (outboxLock) { pendingFrame = null; }
                enqueue(event("log", 0, null, object("native_stream_on", false))
                        .put("level", "info").put("tag", "remote_assist")
                        .put("msg", "screen.stream stopped: 5 minute cap"));
            }
            // Only command replies are deduplicated. Frames and unsolicited replies with seq 0
            // always pass.
            if (!isFrame && seq > 0) {
                if (completed.contains(seq)) return;
                rememberCompleted(seq);
            }
            // Works on a copy with the base64 removed, because the image travels as raw bytes in
            // the frame upload, not inside the event.
            JSONObject resultData = data == null ? new JSONObject() : new JSONObject(data.toString());
            resultData.remove("jpeg_base64");
            if (response.has("error")) resultData.put("error", response.optString("error"));
            String status = response.optString("status", "error");
            if ("unsupported".equals(response.optString("error"))) status = "unsupported";
            if (seq > 0 && !isFrame) result = event("command_result", seq, status, resultData);
            // A frame with a command result is a requested capture, queued up to 8 and reported
            // after upload. A frame without one is a streamed frame where only the newest is kept.
            if (hasFrame) {
                byte[] jpeg = Base64.decode(data.getString("jpeg_base64"), Base64.NO_WRAP);
                JSONObject meta = new JSONObject()
                        .put("blanked", data.optBoolean("blanked"));
                if (data.has("blank_reason")) meta.put("blank_reason", data.getString("blank_reason"));
                meta.put("w", data.optInt("w")).put("h", data.optInt("h"));
                if (data.has("screen")) meta.put("screen", data.getString("screen"));
                if (data.has("selection_id")) meta.put("selection_id", data.getString("selection_id"));
                if (response.has("gen")) meta.put("gen", response.optInt("gen"));
                synchronized (outboxLock) {
                    Frame frame = new Frame(sessionId, jpeg, meta.toString(), result);
                    if (result != null) {
                        // When full, the capture is dropped and its command gets an error result
                        // instead.
                        if (captures.size() >= 8) {
                            enqueue(event("command_result", seq, "error",
                                    object("error", "capture_queue_full")));
                        } else captures.addLast(frame);
                    } else pendingFrame = frame;
                }
            } else if (result != null) enqueue(result);
        } catch (Exception ignored) {}
    }

    /**
     * Uploads one frame per tick, captures first, outside the lock. A failed upload throws and
     * leaves the frame for the next tick. After success it is removed only if still in place,
     * since a session change may already have cleared it.
     */
    private void flushFrame(String id) throws Exception {
        Frame frame;
        synchronized (outboxLock) {
            frame = captures.isEmpty() ? pendingFrame : captures.peekFirst();
        }
        if (frame == null || !id.equals(frame.session) || closed) return;
        request("POST", "/sessions/" + id + "/frame", token,
                frame.bytes, "image/jpeg", frame.meta);
        synchronized (outboxLock) {
            if (captures.peekFirst() == frame) captures.removeFirst();
            if (pendingFrame == frame) pendingFrame = null;
        }
        if (!closed && frame.result != null) {
            JSONObject resultData = frame.result.optJSONObject("data");
            // The capture's result is only queued after its image is stored, marked uploaded.
            if (resultData != null) resultData.put("uploaded", true);
            enqueue(frame.result);
        }
    }

    /**
     * Sends at most 50 events per tick. On failure they go back to the front in their original
     * order: batch a, b, c is re-added as c, b, a so the queue again starts a, b, c.
     */
    private void flushEvents(String id) throws Exception {
        JSONArray batch = new JSONArray();
        synchronized (outboxLock) {
            while (!outbox.isEmpty() && batch.length() < 50) batch.put(outbox.removeFirst());
        }
        if (batch.length() == 0) return;
        try {
            JSONObject response = request("POST", "/sessions/" + id + "/events", token,
                    object("events", batch).toString().getBytes(StandardCharsets.UTF_8),
                    null, null);
            if (response.optBoolean("ended")) connectionEnded();
        } catch (Exception error) {
            synchronized (outboxLock) {
                for (int i = batch.length() - 1; i >= 0; i--) outbox.addFirst(batch.getJSONObject(i));
            }
            throw error;
        }
    }

    /**
     * Drops events once closed. A full outbox of 100 ends the whole controller rather than losing
     * events silently.
     */
    private void enqueue(JSONObject event) {
        synchronized (outboxLock) {
            if (closed) return;
            if (outbox.size() >= 100) {
                main.post(() -> finish("device", R.string.remote_assist_ended));
                return;
            }
            outbox.addLast(event);
        }
    }

    /**
     * A seq of 0 omits cmd_seq and a null status omits status. JSON errors are swallowed, leaving
     * whatever fields were set.
     */
    private JSONObject event(String kind, int seq, String status, JSONObject data) {
        JSONObject event = object("kind", kind);
        try {
            event.put("ts", System.currentTimeMillis());
            if (seq > 0) event.put("cmd_seq", seq);
            if (status != null) event.put("status", status);
            if (data != null) event.put("data", data);
        } catch (Exception ignored) {}
        return event;
    }

    /**
     * Wraps JSONObject.put so call sites need no checked JSON exception.
     */
    private static JSONObject object(String name, Object value) {
        JSONObject object = new JSONObject();
        try { object.put(name, value); } catch (Exception ignored) {}
        return object;
    }

    /**
     * Runs once, guarded by closed under stateLock. The continuous store is disabled so
     * restoreIfNeeded will not resume it. The token is taken and cleared under the lock, and
     * retirement then runs on the single network thread after any tick in progress.
     */
    private void finish(String actor, int messageRes) {
        String old;
        synchronized (stateLock) {
            if (closed) return;
            if (continuous) store.disable();
            closed = true;
            if (ticker != null) ticker.cancel(false);
            old = token;
            token = "";
        }
        visibility++;
        main.removeCallbacks(clockTick);
        if (bridge != null) {
            bridge.release();
            bridge = null;
        }
        app.unregisterActivityLifecycleCallbacks(lifecycle);
        if (instance == this) instance = null;
        // Iterates a copy because removeBanner changes the map.
        for (Activity activity : new ArrayList<>(banners.keySet())) {
            removeBanner(activity);
            if (activity instanceof MainActivity) ((MainActivity) activity).nativeRemoteAssistChanged();
            TextView status = activity.findViewById(R.id.remoteAssistStatus);
            if (status != null) {
                status.setVisibility(View.VISIBLE);
                status.setText(messageRes);
            }
            Button button = activity.findViewById(R.id.remoteAssistButton);
            if (button != null) button.setText(R.string.remote_assist_button);
        }
        foreground.clear();
        synchronized (outboxLock) {
            outbox.clear();
            pendingFrame = null;
            captures.clear();
        }
        // The executor shuts down only after the retirement task, so that last request still runs.
        network.execute(() -> {
            if (!old.isEmpty()) retireRegistration(old);
            network.shutdown();
        });
    }

    /**
     * Ignores strings not in the support token format. The first attempt runs on the calling
     * thread. If it fails, a separate executor retries 5 s later and then every 30 s until the
     * server confirms, leaving the token in retirements until then.
     */
    private void retireRegistration(String old) {
        if (!old.matches("rm_support_[0-9a-f]{64}")) return;
        synchronized (retirements) {
            if (!retirements.add(old)) return;
        }
        if (tryRetire(old)) {
            synchronized (retirements) { retirements.remove(old); }
            return;
        }
        ScheduledExecutorService retry = Executors.newSingleThreadScheduledExecutor();
        retry.scheduleWithFixedDelay(() -> {
            if (tryRetire(old)) {
                synchronized (retirements) { retirements.remove(old); }
                retry.shutdown();
            }
        }, 5, 30, TimeUnit.SECONDS);
    }

    /**
     * A 2xx reply or 401, 403, 404 or 410 means the registration is gone on the server. Other
     * failures return false so the caller retries.
     */
    private boolean tryRetire(String old) {
        boolean empty = false;
        try {
            request("DELETE", "/registration", old, null, null, null);
            empty = true;
        } catch (HttpFailure failure) {
            empty = failure.code == 401 || failure.code == 403
                    || failure.code == 404 || failure.code == 410;
        } catch (Exception ignored) {}
        // Clears the stored registration for this token once the server no longer holds it.
        if (empty) store.clearIfToken(old);
        return empty;
    }

    /**
     * Main-thread binding of this support token to the page's device token. The page's token is
     * read from its localStorage and sent with /bind. The generation snapshot and WebView identity
     * checks drop results from a page that changed meanwhile.
     */
    private void tryBind() {
        if (closed || bound || bindInFlight || token.isEmpty()) return;
        WebView web = currentWebView();
        if (web == null || !ShellSupport.trustedPage(web.getUrl(), apiBase)) return;
        int generation = visibility;
        bindInFlight = true;
        // Outside the listed origins the script returns an empty string, which fails the token
        // format check below.
        String script = "(function(){try{if(!(" + trustedOriginExpression()
                + "))return '';return localStorage.getItem('openpos_device_token')||''}catch(e){return ''}})()";
        try {
            web.evaluateJavascript(script, raw -> {
                bindInFlight = false;
                if (closed || generation != visibility || web != currentWebView()) return;
                try {
                    // evaluateJavascript delivers a JSON-encoded value, so it is decoded before
                    // the type and format checks.
                    Object value = new JSONTokener(raw).nextValue();
                    if (!(value instanceof String)) return;
                    String deviceToken = (String) value;
                    if (!deviceToken.matches("rm_dev_[0-9a-f]{20,}")) return;
                    // Set again so no second bind starts while this request is on the network
                    // thread.
                    bindInFlight = true;
                    network.execute(() -> {
                        try {
                            if (closed || generation != visibility) return;
                            requestWithDeviceToken(deviceToken);
                            if (!closed && generation == visibility) bound = true;
                        } catch (Exception ignored) {
                        } finally {
                            // Cleared on the main thread even after a failure, so the next page
                            // load or heartbeat can retry.
                            main.post(() -> bindInFlight = false);
                        }
                    });
                } catch (Exception ignored) {}
            });
        } catch (Throwable error) {
            // Any throwable while starting the evaluation resets the flag so later attempts are
            // not blocked forever.
            bindInFlight = false;
        }
    }

    private void requestWithDeviceToken(String deviceToken) throws Exception {
        request("POST", "/bind", token, new byte[]{'{', '}'}, null, null, deviceToken);
    }

    private JSONObject request(String method, String path, String bearer, byte[] body,
            String contentType, String frameMeta) throws Exception {
        return request(method, path, bearer, body, contentType, frameMeta, null);
    }

    /**
     * Every call goes to a path under the support API, with no redirects and 4 s timeouts. An
     * empty bearer, as in register, sends no token header. Non-2xx codes throw HttpFailure, and
     * 204 returns an empty object. Otherwise the body must be a JSON envelope whose data object is
     * returned.
     */
    private JSONObject request(String method, String path, String bearer, byte[] body,
            String contentType, String frameMeta, String deviceToken) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apiBase + "/api/v1/shell-support" + path)
                    .openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            if (!bearer.isEmpty()) {
                connection.setRequestProperty("X-Shell-Support-Token", bearer);
            }
            if (deviceToken != null) {
                connection.setRequestProperty("X-Device-Token", deviceToken);
            }
            if (frameMeta != null) {
                connection.setRequestProperty("X-Remote-Assist-Frame-Meta", frameMeta);
            }
            if (body != null) {
                connection.setRequestProperty("Content-Type",
                        contentType == null ? "application/json" : contentType);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new HttpFailure(code);
            if (code == 204) return new JSONObject();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    // Caps bodies at 524,288 bytes: with 520,000 already read, another 8,192 gives
                    // 528,192 and aborts.
                    if (bytes.size() + read > 524_288) throw new IllegalStateException();
                    bytes.write(buffer, 0, read);
                }
            }
            JSONObject envelope = new JSONObject(
                    new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            JSONObject data = envelope.optJSONObject("data");
            if (data == null) throw new IllegalStateException();
            return data;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * An active controller shows its status with an end button. Otherwise a consent dialog appears
     * whose only start option is continuous mode.
     */
    static void showPanel(Activity activity) {
        NativeRemoteAssistController current = instance;
        if (current != null && current.isNativeEnabled()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.remote_assist_button)
                    .setMessage(current.description())
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.remote_assist_end,
                            (dialog, which) -> stopByStaff())
                    .show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.remote_assist_button)
                .setMessage(R.string.remote_assist_consent)
                .setPositiveButton(R.string.remote_assist_continuous,
                        (dialog, which) -> start(activity, true))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Opens the panel on the tracked foreground activity if it is still alive.
     */
    static void showCurrentPanel() {
        NativeRemoteAssistController current = instance;
        if (current != null && current.currentActivity() != null) {
            showPanel(current.currentActivity());
        }
    }

    /**
     * Empty when no controller exists, otherwise the support code in display form.
     */
    static String code() {
        return instance == null ? "" : ShellSupport.displayCode(instance.supportCode);
    }

    /**
     * Code, connected and status are blank unless enabled() holds. The short circuit keeps current
     * from being dereferenced when no instance exists.
     */
    static JSONObject uiState() {
        NativeRemoteAssistController current = instance;
        JSONObject state = new JSONObject();
        try {
            state.put("owner", "native");
            state.put("enabled", enabled());
            state.put("code", enabled() ? current.supportCode : "");
            state.put("connected", enabled() && current.connected());
            state.put("status", enabled() ? current.status : "");
        } catch (Exception ignored) {}
        return state;
    }

    /**
     * Connected means a session exists and the last network tick set the connected status text.
     */
    private boolean connected() {
        return !sessionId.isEmpty()
                && app.getString(R.string.remote_assist_connected).equals(status);
    }

    /**
     * Shows the time left until the earlier of the controller and session deadlines. For example
     * 754 s remaining prints 12:34; continuous mode prints its label instead.
     */
    private String description() {
        long target = sessionId.isEmpty() ? deadline : sessionDeadline;
        long remaining = Math.max(0, Math.min(deadline, target) - SystemClock.elapsedRealtime()) / 1000;
        String text = app.getString(R.string.remote_assist_code, ShellSupport.displayCode(supportCode))
                + " · " + status;
        if (!operatorName.isEmpty()) text += " · " + operatorName;
        return text + "\n" + (continuous ? app.getString(R.string.remote_assist_continuous)
                : String.format(Locale.US, "%02d:%02d", remaining / 60, remaining % 60));
    }

    /**
     * Carries the HTTP status so callers can tell a gone registration or session from a transient
     * failure.
     */
    private static final class HttpFailure extends Exception {
        final int code;
        HttpFailure(int code) { this.code = code; }
    }

    /**
     * session records the owning session so flushFrame never uploads it to a later one. result is
     * non-null only for command-requested captures.
     */
    private static final class Frame {
        final String session;
        final byte[] bytes;
        final String meta;
        final JSONObject result;
        Frame(String session, byte[] bytes, String meta, JSONObject result) {
            this.session = session;
            this.bytes = bytes;
            this.meta = meta;
            this.result = result;
        }
    }

    private static final class Banner {
        ViewGroup root;
        RemoteAssistIndicator view;
    }

    /**
     * Adds a full-size indicator over the activity's content when the content root is a
     * FrameLayout. Tapping it opens the panel, and a second call only repaints.
     */
    private void showBanner(Activity activity) {
        if (banners.containsKey(activity)) {
            repaint(activity, banners.get(activity));
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) return;
        Banner banner = new Banner();
        banner.root = (ViewGroup) content;
        banner.view = new RemoteAssistIndicator(activity, () -> showPanel(activity));
        banner.root.addView(banner.view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        banners.put(activity, banner);
        repaint(activity, banner);
    }

    /**
     * Pushes the code, description and connected flag to the indicator, the main activity's
     * published UI state and any status widgets.
     */
    private void repaint(Activity activity, Banner banner) {
        String description = description();
        banner.view.update(ShellSupport.displayCode(supportCode), description, connected());
        if (activity instanceof MainActivity) ((MainActivity) activity).publishRemoteAssistUiState();
        TextView status = activity.findViewById(R.id.remoteAssistStatus);
        if (status != null) {
            status.setVisibility(View.VISIBLE);
            status.setText(description);
        }
        Button button = activity.findViewById(R.id.remoteAssistButton);
        if (button != null) button.setText(R.string.remote_assist_button);
    }

    private void removeBanner(Activity activity) {
        Banner banner = banners.remove(activity);
        if (banner != null) banner.root.removeView(banner.view);
    }

    /**
     * Returns null once the tracked activity is finishing or destroyed, so the bridge never draws
     * on a dying window.
     */
    @Override
    public Activity currentActivity() {
        Activity activity = foreground.get();
        return activity == null || activity.isFinishing() || activity.isDestroyed()
                ? null : activity;
    }

    /**
     * The startup and settings activities supply their own window, the main activity uses its own,
     * and any other activity yields null.
     */
    @Override
    public Window currentWindow() {
        Activity activity = currentActivity();
        if (activity instanceof StartupActivity) {
            return ((StartupActivity) activity).remoteAssistWindow();
        }
        if (activity instanceof SettingsActivity) {
            return ((SettingsActivity) activity).remoteAssistWindow();
        }
        if (activity instanceof MainActivity) {
            return activity.getWindow();
        }
        return null;
    }

    @Override
    public WebView currentWebView() {
        Activity activity = currentActivity();
        return activity instanceof MainActivity ? ((MainActivity) activity).wv : null;
    }

    /**
     * Enabled while not closed, still the live instance and before the controller deadline, plus
     * the session deadline when a session exists.
     */
    @Override
    public boolean isNativeEnabled() {
        return !closed && instance == this && SystemClock.elapsedRealtime() < deadline
                && (sessionId.isEmpty() || SystemClock.elapsedRealtime() < sessionDeadline);
    }

    /**
     * True only for a continuous controller that is enabled and has an active session.
     */
    @Override
    public boolean continuousSupport() {
        return continuous && isNativeEnabled() && !sessionId.isEmpty();
    }

    @Override
    public boolean trustedPage(String url) {
        return ShellSupport.trustedPrivacyPage(url, apiBase);
    }

    /**
     * A window counts as sensitive when it has no decor view yet or its decor lacks window focus.
     */
    @Override
    public boolean sensitiveWindow(Window window) {
        View decor = window == null ? null : window.peekDecorView();
        return decor == null || !decor.hasWindowFocus();
    }

    /**
     * Exposes the visibility counter so the bridge can also discard work started under an older
     * generation.
     */
    @Override
    public int visibilityGeneration() { return visibility; }

    /**
     * Builds a JavaScript test that location.origin exactly equals the support origin or one
     * subdomain per entry in HomeLock.PRODUCT_LABELS. JSONObject.quote makes each origin a valid
     * string literal.
     */
    private String trustedOriginExpression() {
        StringBuilder expression = new StringBuilder(
                "location.origin===" + JSONObject.quote("https://" + "support.shellhost.example"));
        for (String label : HomeLock.PRODUCT_LABELS) {
            expression.append("||location.origin===")
                    .append(JSONObject.quote("https://" + label + "."
                            + "support.shellhost.example"));
        }
        return expression.toString();
    }

    /**
     * Returns a script that evaluates to a JSON string with a trusted flag, or an empty string if
     * the check throws.
     */
    @Override
    public String pageSafetyScript() {
        return "(function(){try{return JSON.stringify({trusted:("
                + ShellSupport.privacyOriginExpression(apiBase) + ")})}catch(e){return ''}})()";
    }
}
