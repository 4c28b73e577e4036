/*
 * Runs the launch screen that decides when and how to open MainActivity, and handles recovery when
 * launches keep crashing. onCreate counts launches in shared preferences to enter a recovery mode,
 * reads the settings, arms an optional auto-enter countdown and registers a network callback.
 * Enter requests pass through the WebView upgrader, an optional local-host picker,
 * EdgeConnection.prepare and an EnterProbe reachability check before launchMain runs. An entry
 * generation counter, the edgePreparing flag and the probe's in-flight state stop overlapping
 * attempts and make stale callbacks return early. Settings and the riskier recovery actions are
 * gated by a settings password dialog, which can also be opened by a six-swipe gesture.
 */
package com.pelrovio.admin_rest;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StartupActivity extends AppCompatActivity {

    /* ---- Boot-loop circuit breaker ----
       Each onCreate bumps a launch counter saved with commit(). It is cleared only
       after this activity has run for STABLE_AFTER_MS, so a rapid launch->crash loop
       accumulates across process deaths. Once it reaches CRASH_SEQ_LIMIT we show the
       rescue panel and skip auto-enter and mock location. */
    static final String PREF_CRASH_SEQ = "startup_crash_seq";
    /**
     * A session that stays alive this long (30 000 ms) is treated as stable and clears the launch
     * counter.
     */
    static final long STABLE_AFTER_MS = 30 * 1000L;
    /**
     * Example: the stored counter is 2, so this launch is normal and stores 3. If it crashes
     * before 30 s, the next launch reads 3 and enters recovery mode.
     */
    static final int CRASH_SEQ_LIMIT = 3;
    /**
     * Set once in onCreate from the stored counter. It suppresses auto-enter, mock location,
     * resuming an existing main task and the home-intent re-entry.
     */
    private boolean recoveryMode = false;

    private static final String TAG = "StartupActivity";
    /**
     * Returns the password dialog's window while that dialog is on screen, otherwise the activity
     * window.
     */
    Window remoteAssistWindow() {
        AlertDialog dialog = supportSensitiveDialog;
        return dialog != null && dialog.isShowing() ? dialog.getWindow() : getWindow();
    }

    /**
     * True only while the settings password dialog is showing.
     */
    boolean remoteAssistSensitive() {
        AlertDialog dialog = supportSensitiveDialog;
        return dialog != null && dialog.isShowing();
    }

    Button btnEnter;
    /**
     * Static and shared across instances. It is cancelled and replaced before each countdown
     * because a cancelled Timer cannot schedule new tasks.
     */
    public static Timer time_autoEnter = new Timer();

    String _enableAutoEnter_type = null;
    String _enableMockLocation_type = null;

    final Activity   self    = this;

    /**
     * Seconds left in the auto-enter countdown. The value is clamped to at least 5 in onCreate and
     * decremented once per toast tick.
     */
    public int g_autoEnterTimeout = 0;

    /**
     * Main-looper handler that carries every EnterProbe callback and delayed task, so probe
     * results reach the UI thread. onDestroy clears it.
     */
    private final Handler enterHandler = new Handler(Looper.getMainLooper());
    /**
     * The probe function runs on a fresh "enter-probe" thread. Results and timers are posted back
     * through enterHandler, and the clock is elapsedRealtime milliseconds. 8_000L is the last
     * constructor argument.
     */
    private final EnterProbe enterProbe = new EnterProbe(
            EdgeConnection::probe,
            runnable -> new Thread(runnable, "enter-probe").start(),
            new EnterProbe.Scheduler() {
                public void post(Runnable runnable) {
                    enterHandler.post(runnable);
                }
                public void postDelayed(Runnable runnable, long delayMillis) {
                    enterHandler.postDelayed(runnable, delayMillis);
                }
                public void cancel(Runnable runnable) {
                    enterHandler.removeCallbacks(runnable);
                }
                public long now() {
                    return SystemClock.elapsedRealtime();
                }
            }, 8_000L);
    /**
     * Sends probe results to onEnterSettled, and REACHABLE results that arrive after a timeout to
     * onEnterReachableAfterTimeout.
     */
    private final EnterProbe.Listener enterListener = new EnterProbe.Listener() {
        public void settled(EnterProbe.Attempt attempt, EnterProbe.Outcome outcome) {
            onEnterSettled(attempt, outcome);
        }
        public void lateReachable(EnterProbe.Attempt attempt) {
            onEnterReachableAfterTimeout(attempt);
        }
    };
    private WebViewUpgrader webViewUpgrader;
    /**
     * Incremented at each enter attempt and by cancelEnter. Asynchronous callbacks compare their
     * captured ticket against it and do nothing when it has moved on.
     */
    private int edgeEntryGeneration;
    /**
     * True from attemptEnterNow until the host choice or EdgeConnection.prepare reports back. It
     * blocks a second attempt from starting meanwhile.
     */
    private boolean edgePreparing;
    /**
     * One-shot request set by the host button. attemptEnterNow reads it and resets it, so only
     * that next attempt opens the host picker.
     */
    private boolean hostSearchRequested;
    private EdgeHostPicker hostPicker;
    /**
     * Original Enter button text, captured in onCreate so setEnterBusy can restore it after
     * showing the connecting label.
     */
    private CharSequence enterLabel;

    private Button enterBtn;
    /**
     * Static flag read by the delayed auto-click. stopAutoEnterTimer clears it so a pending click
     * is skipped.
     */
    static boolean boolAutoEnter = true;

    /**
     * Trims and parses s, returning def on any exception, including null input. Example: " 7 "
     * gives 7, and "abc" or null gives def.
     */
    static int safeParseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private UiDensityHost.Applied uiDensity;

    @Override
    protected void attachBaseContext(Context base) {
        // Kept so onNewIntent can ask UiDensityHost whether the applied density has gone stale.
        uiDensity = UiDensityHost.wrap(base);
        super.attachBaseContext(uiDensity.context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* ---- Circuit breaker: count launches; cleared only after real stability.
           A crash loop dies before 30s, so the counter keeps climbing across the
           process deaths until a healthy session finally clears it. ---- */
        final android.content.SharedPreferences crashPrefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        // commit() is synchronous, so the incremented count is on disk before any crash later in
        // this launch.
        int crashSeq = crashPrefs.getInt(PREF_CRASH_SEQ, 0);
        recoveryMode = (crashSeq >= CRASH_SEQ_LIMIT);
        crashPrefs.edit().putInt(PREF_CRASH_SEQ, crashSeq + 1).commit();
        // Reset runs only if the activity survives STABLE_AFTER_MS. A crash earlier leaves the
        // incremented value in place.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override public void run() {
                crashPrefs.edit().putInt(PREF_CRASH_SEQ, 0).apply();
            }
        }, STABLE_AFTER_MS);

        setContentView(R.layout.activity_startup);

        // The upgrader's completion runnable calls attemptEnterNow directly, so it does not pass
        // through the upgrader's intercept a second time.
        webViewUpgrader = new WebViewUpgrader(this, new Runnable() {
            @Override public void run() { attemptEnterNow(); }
        });

        // A HOME-category launch marks HomeLock pending and, in normal app mode, closes any
        // existing MainActivity task so the home page loads fresh.
        if (getIntent() != null && getIntent().hasCategory(Intent.CATEGORY_HOME)) {
            HomeLock.setPending(this, true);
            finishStaleMainTaskForHomeReload();
        }
        TextView msg_str = (TextView) findViewById(R.id.editText);
        if (msg_str != null) {
            // Fills the footer format string with a version string and a number.
            msg_str.setText(getString(R.string.startup_footer,
                    "1.0.0-Preview", 33810));
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String str_orient = sharedPreferences.getString("force_orientation", "0");
        // "0" or unparsable text leaves orientation alone. "1" selects sensor portrait, and any
        // other integer, such as 2 or -1, selects sensor landscape.
        int force_orientation = safeParseInt(str_orient, 0);

        if(force_orientation==1){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else if(force_orientation!=0){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        btnEnter = (Button)findViewById(R.id.button);
        enterLabel = btnEnter.getText();
        btnEnter.requestFocus();
        // The host button first stops any countdown and enter attempt. It then opens Go Edge
        // settings or the local host panel (both password-gated), or requests discovery on the
        // next enter, or shows a toast when none applies.
        findViewById(R.id.edgeHostButton).setOnClickListener(view -> {
            stopAutoEnterTimer();
            cancelEnter();
            if (GoEdgeHost.enabled(this)) {
                promptSettingsPassword(() -> startActivity(new Intent(this, GoEdgeSettingsActivity.class)));
            } else if (EdgeConnection.hasLocalHost(this)) {
                promptSettingsPassword(() -> EdgeConnection.showPanel(this,
                        resolveTargetUrl(), () -> updateHostStatus(0, false)));
            } else if (EdgeConnection.canDiscover(this, resolveTargetUrl())) {
                // Discovery runs inside attemptEnter: attemptEnterNow sees this flag and opens the
                // host picker before preparing the entry.
                hostSearchRequested = true;
                attemptEnter();
            } else {
                Toast.makeText(this,
                        "Use an official HTTPS entry and a supported WebView; close any active register first.",
                        Toast.LENGTH_LONG).show();
            }
        });
        ((Button)findViewById(R.id.remoteAssistButton)).setOnClickListener(view -> {
            stopAutoEnterTimer();
            cancelEnter();
            NativeRemoteAssistController.showPanel(this);
        });

        ((Button)findViewById(R.id.webViewInstallButton)).setOnClickListener(view ->
            promptSettingsPassword(() -> {
                stopAutoEnterTimer();
                cancelEnter();
                if (retryPanel != null) retryPanel.setVisibility(View.GONE);
                webViewUpgrader.startManual();
            }));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The hideSettingsButton preference hides the floating settings button. The swipe gesture
        // in onTouchEvent still opens settings.
        fab.setVisibility(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("hideSettingsButton", false)
                ? View.GONE : View.VISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { openSettings(); }
        });

        // Recovery mode forces auto-enter off so a crashing MainActivity is never
        // relaunched; the manual Enter button still works.
        _enableAutoEnter_type = PreferenceManager.getDefaultSharedPreferences(this).getString("enableAutoEnter_type", "");
        String str_autoEnterTimeout = PreferenceManager.getDefaultSharedPreferences(this).getString("autoEnterTimeout", "0");
        int intAutoEnterTimeout = safeParseInt(str_autoEnterTimeout, 0);
        // Examples: "3" becomes 5, "abc" parses to 0 and becomes 5, and "12" stays 12.
        g_autoEnterTimeout = intAutoEnterTimeout < 5 ? 5 : intAutoEnterTimeout; // at least 5 seconds
        // Re-armed on each create, because a previous stopAutoEnterTimer may have left the static
        // flag false.
        boolAutoEnter = true;
        // The countdown runs only when the type is "2", the app is not in recovery mode and no
        // WebView upgrade flow is pending.
        if (!recoveryMode && !webViewUpgrader.hasPendingFlow() && _enableAutoEnter_type.equals("2")) {
            time_autoEnter.cancel();
            time_autoEnter = new Timer();
            // Shows the remaining seconds once a second, starting at once, until the delayed task
            // below cancels this timer.
            time_autoEnter.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(self, "Auto Enter Timeout: " + g_autoEnterTimeout, Toast.LENGTH_SHORT).show();
                            g_autoEnterTimeout--;
                        }
                    });
                }
            }, 0, 1000);

            // After g_autoEnterTimeout seconds, clicks the Enter button unless the countdown was
            // stopped in the meantime. The timer is cancelled either way.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run(){
                    if(boolAutoEnter == true){
                        enterBtn = (Button)findViewById(R.id.button);
                        enterBtn.performClick();
                    }
                    time_autoEnter.cancel();
                }
            }, g_autoEnterTimeout * 1000);
        }

        // Assigned here so that the enter flow and the network callback can show or hide the retry
        // panel.
        retryPanel = findViewById(R.id.retryPanel);
        Button retryBtn = (Button) findViewById(R.id.retryButton);
        if (retryBtn != null) {
            retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { attemptEnter(); }
            });
        }
        Button retrySettingsBtn = (Button) findViewById(R.id.retrySettingsButton);
        if (retrySettingsBtn != null) {
            retrySettingsBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { openSettings(); }
            });
        }
        if (recoveryMode) setupRecoveryPanel(crashSeq);

        /* When the network comes back while the retry panel is showing, try
           entering again. Unregistered in onDestroy. */
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                // onAvailable is not called on the UI thread, so the work is posted to it. It
                // retries only while resumed and while the retry panel is visible.
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(Network network) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (!startupResumed) return;
                                if (retryPanel != null && retryPanel.getVisibility() == View.VISIBLE) {
                                    attemptEnter();
                                }
                            }
                        });
                    }
                };
                // An empty NetworkRequest matches any network. Registration failures are ignored.
                cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
            }
        } catch (Exception ignored) {}

        _enableMockLocation_type = PreferenceManager.getDefaultSharedPreferences(this).getString("enableMockLocation_type", "");
        String str_setLatitude = PreferenceManager.getDefaultSharedPreferences(this).getString("setLatitudeKey","0");
        String str_setLongitude = PreferenceManager.getDefaultSharedPreferences(this).getString("setLongitudeKey", "0");
        double setLatitude = 0;
        double setLongitude = 0;
        // Only when the mock location type is "2" and the app is not in recovery mode. Any
        // failure, including unparsable coordinates, is reported by toasts instead of stopping
        // startup.
        if (!recoveryMode && _enableMockLocation_type.equals("2")) {
            try {
                LocationManager locationManager = (LocationManager) self.getSystemService(Context.LOCATION_SERVICE);
                // Replaces the GPS provider with a test provider. The system rejects this unless
                // the app is chosen as mock location app, which leads to the catch below.
                locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true, android.location.Criteria.POWER_LOW, android.location.Criteria.ACCURACY_FINE);
                locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
                locationManager.setTestProviderStatus(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
                Location newLocation = new Location(LocationManager.GPS_PROVIDER);
                setLatitude = Double.parseDouble(str_setLatitude);
                setLongitude = Double.parseDouble(str_setLongitude);
                newLocation.setLatitude(setLatitude);
                newLocation.setLongitude(setLongitude);
                newLocation.setAltitude(0.0d);
                newLocation.setTime(System.currentTimeMillis());
                newLocation.setAccuracy(1F);
                newLocation.setElapsedRealtimeNanos(System.nanoTime());

                // These accuracy setters exist only from API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    newLocation.setBearing(1F);
                    newLocation.setSpeed(1F);
                    newLocation.setVerticalAccuracyMeters(1F);
                    newLocation.setBearingAccuracyDegrees(1F);
                    newLocation.setSpeedAccuracyMetersPerSecond(1F);
                }

                locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, newLocation);
                Toast.makeText(this, "Custom location is On", Toast.LENGTH_SHORT).show();
            }
            catch (Exception e){
                Toast.makeText(this, "Custom location error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                Toast.makeText(this, "Please besure to enable mock locations in developer options", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        }

        // The resume check runs first, and consumeAutoEnterRequest is evaluated before the &&
        // test. The auto-enter extra is therefore removed even when an existing main task was
        // brought forward, and no enter follows in that case.
        boolean resumedNormalMain = resumeExistingMainIfNormalApp();
        if (consumeAutoEnterRequest(getIntent()) && !resumedNormalMain) {
            attemptEnter();
        }
    }

    /* Stops the auto-enter countdown. */
    static void stopAutoEnterTimer(){
        // Clears the static flag before cancelling, so an already-posted delayed click also does
        // nothing.
        boolAutoEnter = false;
        time_autoEnter.cancel();
    }

    /**
     * Opens SettingsActivity behind the password gate, stopping the countdown and any enter in
     * progress first.
     */
    void openSettings() {
        promptSettingsPassword(new Runnable() {
            @Override public void run() {
                stopAutoEnterTimer();
                cancelEnter();
                startActivity(new Intent(self, SettingsActivity.class));
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls, such as the HOME check in
        // resumeExistingMainIfNormalApp, see this delivery.
        setIntent(intent);

        boolean homeIntent = intent != null && intent.hasCategory(Intent.CATEGORY_HOME);
        // Stale UI density: reload with a fresh launch counter.
        if (!homeIntent && UiDensityHost.stale(this, uiDensity)) {
            // Resetting to 0 before recreate means the recreated onCreate reads 0 and stores 1, so
            // a density reload never counts toward recovery mode.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(PREF_CRASH_SEQ, 0).commit();
            recreate();
            return;
        }

        // The extra is still consumed here so it cannot trigger an enter later.
        if (resumeExistingMainIfNormalApp()) {
            consumeAutoEnterRequest(intent);
            return;
        }

        boolean autoEnter = consumeAutoEnterRequest(intent);
        if (autoEnter) {
            attemptEnter();
            return;
        }

        if (homeIntent) {
            // A HOME press clears the launch counter, marks HomeLock pending, stops the countdown
            // and closes any stale main task. It then enters again unless in recovery mode.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(PREF_CRASH_SEQ, 0).commit();
            HomeLock.setPending(this, true);
            stopAutoEnterTimer();
            finishStaleMainTaskForHomeReload();
            if (recoveryMode) return;
            attemptEnter();
        }
    }

    /**
     * Returns true only when the intent carries remote_assist_auto_enter and RemoteAssist allows
     * it for the current run mode and recovery state. The extra is removed first, so the same
     * intent cannot trigger a second time.
     */
    private boolean consumeAutoEnterRequest(Intent intent) {
        if (intent == null) return false;
        boolean requested = intent.getBooleanExtra("remote_assist_auto_enter", false);
        if (!requested) return false;
        intent.removeExtra("remote_assist_auto_enter");
        return RemoteAssist.shouldAutoEnterOnStartup(true, RunMode.get(this), recoveryMode);
    }

    /** Show the manual rescue panel and wire its high-level actions. */
    private void setupRecoveryPanel(int crashSeq) {
        View panel = findViewById(R.id.recoveryPanel);
        if (panel == null) return;
        panel.setVisibility(View.VISIBLE);
        TextView info = (TextView) findViewById(R.id.recoveryInfo);
        // Shows the stored launch count that triggered recovery.
        if (info != null) info.setText(getString(R.string.recovery_info, crashSeq));
        wireRecovery(R.id.btnRecoveryEnter, false, new Runnable() { public void run() { attemptEnter(); } });
        wireRecovery(R.id.btnRecoveryDisableAuto, false, new Runnable() {
            public void run() {
                PreferenceManager.getDefaultSharedPreferences(self).edit()
                        .putString("enableAutoEnter_type", "1").apply();
                Toast.makeText(self, "Auto Enter disabled", Toast.LENGTH_SHORT).show();
            }
        });
        wireRecovery(R.id.btnRecoveryDismiss, false, new Runnable() {
            public void run() {
                // Clears the counter with commit before recreate, so the new onCreate starts at 0
                // and leaves recovery mode.
                PreferenceManager.getDefaultSharedPreferences(self).edit()
                        .putInt(PREF_CRASH_SEQ, 0).commit();
                recreate();
            }
        });
        // Actions with needPin=true sit behind the settings password; the system
        // settings ones leave lock task first.
        wireRecovery(R.id.btnRecoveryClearConfig, true, new Runnable() {
            public void run() {
                // Clears every key in the default preferences, the crash counter included, then
                // rebuilds the screen with defaults.
                PreferenceManager.getDefaultSharedPreferences(self).edit().clear().commit();
                Toast.makeText(self, "Shell config cleared", Toast.LENGTH_SHORT).show();
                recreate();
            }
        });
        wireRecovery(R.id.btnRecoverySettings, true, new Runnable() {
            public void run() {
                exitLockTaskQuietly();
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                } catch (Exception e) {
                    Toast.makeText(self, "Cannot open system settings on this device", Toast.LENGTH_LONG).show();
                }
            }
        });
        wireRecovery(R.id.btnRecoveryWebView, false, new Runnable() {
            public void run() {
                webViewUpgrader.openPickerDirectly();
            }
        });
        wireRecovery(R.id.btnRecoveryHomeSettings, true, new Runnable() {
            public void run() {
                exitLockTaskQuietly();
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_HOME_SETTINGS));
                } catch (Exception e) {
                    Toast.makeText(self, "Open Settings > Apps > Default apps > Home app", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * A missing button id is skipped silently. With needPin the action runs only after the
     * settings password succeeds.
     */
    private void wireRecovery(int id, final boolean needPin, final Runnable action) {
        Button b = (Button) findViewById(id);
        if (b == null) return;
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (needPin) promptSettingsPassword(action);
                else action.run();
            }
        });
    }

    /** Best-effort exit from lock task; errors are ignored. */
    private void exitLockTaskQuietly() {
        // stopLockTask can throw when the activity is not in lock task mode, so failures are
        // swallowed before system settings are opened.
        try { stopLockTask(); } catch (Exception ignored) {}
    }

    /** Runs onOk after the settings password is entered, or at once if none is set. */
    private void promptSettingsPassword(final Runnable onOk) {
        final android.content.SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Without a stored password the action runs immediately.
        if (!SettingsPassword.isSet(sp)) {
            onOk.run();
            return;
        }
        long wait = SettingsPassword.lockedForMs(sp, System.currentTimeMillis());
        // While locked out after failed attempts, the remaining time is shown rounded up. Example:
        // wait 4500 ms gives 4500/1000+1 = 5 seconds, and 1000 ms gives 2.
        if (wait > 0) {
            Toast.makeText(this,
                    getString(R.string.settings_password_locked, (wait / 1000) + 1),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Kept in a field so remoteAssistWindow, startHostDiscovery and the resume retry can tell
        // that the password dialog is open.
        supportSensitiveDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.settings_password_prompt_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // A correct entry resets the failure state and runs onOk. A wrong entry
                        // records a failure with the current time, which feeds lockedForMs. Cancel
                        // does neither.
                        if (SettingsPassword.verify(sp, input.getText().toString())) {
                            SettingsPassword.onSuccess(sp);
                            onOk.run();
                        } else {
                            SettingsPassword.onFailure(sp, System.currentTimeMillis());
                            Toast.makeText(self, R.string.settings_password_wrong,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /* ---- Enter flow ---- */

    private String resolveTargetUrl() {
        // Default server URL unless server_url is set, passed through HomeLock.launcherHomeUrl.
        return HomeLock.launcherHomeUrl(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("server_url", "https://entry.shop-host.example/?"));
    }

    /** Tap Enter or auto-enter: intercept for a WebView engine update first. */
    void attemptEnter() {
        // Counts as automatic only when the auto-enter type is "2" and the app is not in recovery
        // mode. The upgrader receives this flag.
        boolean automatic = !recoveryMode && "2".equals(_enableAutoEnter_type);
        // When the upgrader takes over, the countdown is stopped. The upgrader later resumes the
        // flow through its completion runnable.
        if (webViewUpgrader != null && webViewUpgrader.interceptEnter(automatic)) {
            stopAutoEnterTimer();
            return;
        }
        attemptEnterNow();
    }

    private void cancelEnter() {
        // Bumping the generation first makes any outstanding prepare or picker callback see a
        // mismatched ticket and return early.
        edgeEntryGeneration++;
        edgePreparing = false;
        hostSearchRequested = false;
        EdgeConnection.cancel();
        closeHostPicker();
        enterProbe.cancel();
        setEnterBusy(false);
    }

    /** Optionally pick a local host, prepare the connection, then probe before opening main. */
    private void attemptEnterNow() {
        // Ignores the request while a probe runs or preparation is pending, so repeated taps or
        // retries start at most one attempt.
        if (enterProbe.inFlight() || edgePreparing) return;
        final String target = resolveTargetUrl();
        ((TextView) findViewById(R.id.retryMessage)).setText(R.string.retry_message);
        stopAutoEnterTimer();
        if (retryPanel != null) retryPanel.setVisibility(View.GONE);
        setEnterBusy(true);
        edgePreparing = true;
        // Ticket captured for this attempt. cancelEnter and later attempts invalidate it.
        final int ticket = ++edgeEntryGeneration;
        final boolean discover = hostSearchRequested;
        hostSearchRequested = false;
        // The target is rechecked before discovery. If startHostDiscovery declines and leaves
        // hostPicker null, the code falls through to prepareEntry without a host choice.
        if (discover && EdgeConnection.canDiscover(this, target)) {
            startHostDiscovery();
            if (hostPicker != null) {
                hostPicker.choose(new EdgeHostPicker.Choice() {
                    private boolean active() {
                        // A picker result counts only if the activity is resumed, still alive and
                        // the attempt has not been superseded.
                        return startupResumed && ticket == edgeEntryGeneration
                                && !isFinishing() && !isDestroyed();
                    }
                    public void connect(EdgeHost host) {
                        hostPicker = null;
                        if (!active()) return;
                        // If the chosen host cannot be saved, the attempt ends with the button
                        // re-enabled and a toast, and nothing is prepared.
                        if (!EdgeConnection.rememberHost(StartupActivity.this, host, target)) {
                            edgePreparing = false;
                            setEnterBusy(false);
                            Toast.makeText(StartupActivity.this,
                                    "Could not save host. Retry.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        updateHostStatus(0, false);
                        prepareEntry(target, ticket);
                    }
                    // Choosing the cloud skips saving a host and prepares the default entry.
                    public void cloud() {
                        hostPicker = null;
                        if (!active()) return;
                        updateHostStatus(0, false);
                        prepareEntry(target, ticket);
                    }
                    public void cancelled() {
                        hostPicker = null;
                        if (active()) {
                            edgePreparing = false;
                            setEnterBusy(false);
                            updateHostStatus(0, false);
                        }
                    }
                });
                return;
            }
        }
        prepareEntry(target, ticket);
    }

    /** Prepares the edge connection, then probes the entry URL. */
    private void prepareEntry(final String target, final int ticket) {
        // The callback is ignored once the ticket is stale or the activity is going away. On
        // failure the reason goes to the retry panel and a toast. On success the probe starts on
        // the entry URL that EdgeConnection derives from the target.
        EdgeConnection.prepare(this, target, (ok, reason) -> {
            if (ticket != edgeEntryGeneration || isFinishing() || isDestroyed()) return;
            edgePreparing = false;
            if (!ok) {
                setEnterBusy(false);
                if (retryPanel != null) {
                    ((TextView) findViewById(R.id.retryMessage)).setText(reason);
                    retryPanel.setVisibility(View.VISIBLE);
                }
                Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
                return;
            }
            enterProbe.start(EdgeConnection.entryUrl(target), enterListener);
        });
    }

    /**
     * Label priority: Go Edge enabled, then a saved local host's status, then a found count, then
     * the searching text, then the idle prompt. EdgeHostPicker also calls this with live counts.
     */
    private void updateHostStatus(int count, boolean searching) {
        Button button = (Button) findViewById(R.id.edgeHostButton);
        if (button == null) return;
        button.setText(GoEdgeHost.enabled(this)
                ? "Go Edge · 本机主机已开启"
                : EdgeConnection.hasLocalHost(this)
                ? EdgeConnection.statusLabel(this)
                : count > 0
                ? "Local hosts found: " + count + " · 发现本地主机 " + count
                : searching
                ? "Finding local hosts… · 正在查找本地主机…"
                : "Find local hosts · 查找本地主机");
    }

    private void startHostDiscovery() {
        String url = resolveTargetUrl();
        // Discovery is skipped while finishing, while probing, when discovery is not possible,
        // while the password dialog is open or while the upgrader is active. In each of these
        // cases hostPicker stays null.
        if (isFinishing() || isDestroyed() || enterProbe.inFlight()
                || !EdgeConnection.canDiscover(this, url)) return;
        if (supportSensitiveDialog != null && supportSensitiveDialog.isShowing()) return;
        if (webViewUpgrader != null && webViewUpgrader.isActive()) return;
        // Closes any earlier picker so only one is open at a time.
        closeHostPicker();
        hostPicker = new EdgeHostPicker(this, url, this::updateHostStatus);
    }

    private void closeHostPicker() {
        if (hostPicker == null) return;
        hostPicker.close();
        hostPicker = null;
    }

    private void onEnterSettled(EnterProbe.Attempt attempt, EnterProbe.Outcome outcome) {
        Log.i(TAG, "enter #" + attempt.id + " " + outcome
                + " after " + attempt.elapsedMs() + "ms");
        // The log line is written even when the activity is going away. UI updates are not.
        if (isFinishing() || isDestroyed()) return;
        setEnterBusy(false);
        switch (outcome) {
            case REACHABLE:
                launchMain(attempt.url);
                break;
            // Both failures show the retry panel, or a toast if the layout has no panel.
            case UNREACHABLE:
            case TIMEOUT:
                if (retryPanel != null) {
                    retryPanel.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(self, "Server unreachable, check network",
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void onEnterReachableAfterTimeout(EnterProbe.Attempt attempt) {
        Log.i(TAG, "enter #" + attempt.id + " REACHABLE late after " + attempt.elapsedMs() + "ms");
        // Counts as picking while the password dialog is open or the upgrader is active.
        // EnterProbe.enterAfterTimeout decides from liveness, picking state and whether the retry
        // panel is showing (or absent).
        boolean picking = (supportSensitiveDialog != null && supportSensitiveDialog.isShowing())
                || (webViewUpgrader != null && webViewUpgrader.isActive());
        if (!EnterProbe.enterAfterTimeout(!isFinishing() && !isDestroyed(),
                picking, retryPanel == null || retryPanel.getVisibility() == View.VISIBLE)) {
            return;
        }
        // The panel is hidden before launching so it does not linger behind MainActivity.
        if (retryPanel != null) retryPanel.setVisibility(View.GONE);
        launchMain(attempt.url);
    }

    private void setEnterBusy(boolean busy) {
        if (btnEnter == null) return;
        btnEnter.setEnabled(!busy);
        btnEnter.setText(busy ? getText(R.string.enter_connecting) : enterLabel);
    }

    private void launchMain(String target) {
        Intent jumpToMainIntent = new Intent(StartupActivity.this, MainActivity.class);
        // While a HOME reload is pending, the URL is tagged through HomeLock.withSignal.
        jumpToMainIntent.putExtra("url", HomeLock.isPending(this)
                ? HomeLock.withSignal(target) : target);
        jumpToMainIntent.putExtra("firstPage",true);
        boolean normal = RunMode.isNormalApp(this);
        if (normal) {
            // In normal app mode MainActivity opens as its own document task.
            jumpToMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        startActivity(jumpToMainIntent);
        if (normal) {
            // Send this startup task behind the new MainActivity task.
            moveTaskToBack(true);
        }
    }

    /**
     * Returns the first app task whose base intent targets MainActivity. Returns null when there
     * is none or when anything throws.
     */
    private ActivityManager.AppTask findMainAppTask() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am == null) return null;
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks == null) return null;
            for (ActivityManager.AppTask task : tasks) {
                if (task == null) continue;
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info == null || info.baseIntent == null) continue;
                ComponentName component = info.baseIntent.getComponent();
                if (component != null && MainActivity.class.getName().equals(component.getClassName())) {
                    return task;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * In normal app mode, brings an existing MainActivity task forward and sends this task back
     * instead of starting a new enter. It is skipped in recovery mode, during a WebView upgrade
     * and for HOME intents, and returns false on any exception.
     */
    private boolean resumeExistingMainIfNormalApp() {
        try {
            if (recoveryMode) return false;
            if (webViewUpgrader != null && webViewUpgrader.isActive()) return false;
            if (!RunMode.isNormalApp(this)) return false;
            Intent intent = getIntent();
            if (intent != null && intent.hasCategory(Intent.CATEGORY_HOME)) return false;

            ActivityManager.AppTask task = findMainAppTask();
            if (task == null) return false;
            task.moveToFront();
            stopAutoEnterTimer();
            moveTaskToBack(true);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only in normal app mode. It removes the existing MainActivity task so the HOME reload starts
     * a fresh one.
     */
    private void finishStaleMainTaskForHomeReload() {
        if (!RunMode.isNormalApp(this)) return;
        ActivityManager.AppTask task = findMainAppTask();
        if (task == null) return;
        try {
            task.finishAndRemoveTask();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read by the network callback and the host picker's active check, so neither acts while
        // the activity is in the background.
        startupResumed = true;
        // When EdgeConnection reports back, the label is refreshed and entry is retried, but only
        // if the retry panel is up and no preparation, probe, password dialog or upgrade is in
        // progress.
        EdgeConnection.resumed(this, () -> {
            updateHostStatus(0, false);
            if (startupResumed && retryPanel != null
                    && retryPanel.getVisibility() == View.VISIBLE && !edgePreparing
                    && !enterProbe.inFlight()
                    && !(supportSensitiveDialog != null && supportSensitiveDialog.isShowing())
                    && !(webViewUpgrader != null && webViewUpgrader.isActive())) {
                attemptEnter();
            }
        });
        updateHostStatus(0, false);
        NativeRemoteAssistController.restoreIfNeeded(this);
        if (webViewUpgrader != null) {
            // A pending upgrade flow stops the countdown so auto-enter cannot click during the
            // upgrade.
            if (webViewUpgrader.hasPendingFlow()) stopAutoEnterTimer();
            webViewUpgrader.onResume();
        }
    }

    @Override
    protected void onPause() {
        startupResumed = false;
        EdgeConnection.paused(this);
        // An open host picker cancels the whole attempt, because its callbacks would fail the
        // resumed check anyway.
        if (hostPicker != null) cancelEnter();
        super.onPause();
    }

    private boolean startupResumed;
    private View retryPanel;
    private AlertDialog supportSensitiveDialog;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    protected void onDestroy() {
        // Cancels before clearing the handler, so probe and picker state is torn down, then every
        // remaining delayed probe task is dropped.
        cancelEnter();
        enterHandler.removeCallbacksAndMessages(null);
        if (webViewUpgrader != null) webViewUpgrader.onDestroy();
        if (networkCallback != null) {
            try {
                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {}
            networkCallback = null;
        }
        super.onDestroy();
    }

    /**
     * Reacts only to the Enter button, and runs the same attemptEnter path as a retry.
     */
    public void onClick(View v) {
        if (v == btnEnter) {
            attemptEnter();
        }
    }

    /**
     * Integer screen point recorded for the swipe gesture.
     */
    class   CGPoint
    {
        public  int x, y;
        CGPoint(int x, int y)
        {
            this.x  = x;
            this.y  = y;
        }
    }

    CGPoint ACTION_DOWN_Point;
    CGPoint ACTION_UP_Point;

    /**
     * Rolling list of the last six swipe directions, oldest first.
     */
    ArrayList<String>  g_moveEvent = new ArrayList<>();

    /**
     * Receives only touches that no child view consumed. Each down-up pair is turned into one
     * direction entry.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x   = (int)event.getX();
        int y   = (int)event.getY();

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                ACTION_DOWN_Point   = new CGPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                ACTION_UP_Point = new CGPoint(x, y);
                String  direction1    = detectMoveDirection(ACTION_DOWN_Point, ACTION_UP_Point);
                g_moveEvent.add(direction1);
                // Keeps at most six entries by dropping the oldest.
                if(g_moveEvent.size() > 6)
                    g_moveEvent.remove(0);
                Log.d("g_moveEvent", g_moveEvent.toString());
                if(checkPassword()){
                    openSettings();
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Matches three swipes in one direction followed by three in a different direction, neither
     * being "none". Example: down, down, down, left, left, left. On a match the history is cleared
     * so the same swipes cannot trigger twice.
     */
    public boolean checkPassword(){
        if(g_moveEvent.size() != 6)
            return  false;
        if(!g_moveEvent.get(0).equals(g_moveEvent.get(1)))
            return  false;
        if(!g_moveEvent.get(1).equals(g_moveEvent.get(2)))
            return  false;
        if(!g_moveEvent.get(3).equals(g_moveEvent.get(4)))
            return  false;
        if(!g_moveEvent.get(4).equals(g_moveEvent.get(5)))
            return  false;
        if(g_moveEvent.get(0).equals(g_moveEvent.get(3)))
            return  false;
        if(g_moveEvent.get(0).equals("none"))
            return  false;
        if(g_moveEvent.get(3).equals("none"))
            return  false;
        g_moveEvent.clear();
        return  true;
    }

    /**
     * Vertical movement beyond 80 px is checked first, so it wins over horizontal. Example: from
     * (100,100) to (300,250), dy=150 gives "down" even though dx=200. A move within 80 px on both
     * axes gives "none".
     */
    public String detectMoveDirection(CGPoint pt_start, CGPoint pt_end){
        if(pt_end.y > pt_start.y + 80)
            return  "down";
        if(pt_end.y < pt_start.y - 80)
            return  "up";
        if(pt_end.x > pt_start.x + 80)
            return  "right";
        if(pt_end.x < pt_start.x - 80)
            return  "left";

        return "none";
    }

}
