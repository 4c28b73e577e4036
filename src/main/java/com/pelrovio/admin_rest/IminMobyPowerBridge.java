package com.pelrovio.admin_rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.device.manager.sdk.DeviceManager;
import com.device.manager.server.aidl.IAsyncCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Device side of the IMIN MOBY 550 reader power control; the logic lives in {@link IminMobyPower}.
 * Binds the vendor DeviceManager, sends commands through sendAMCommandAsyn with a callback
 * deadline, polls USB presence of the reader and reports exactly one result JSON per command
 * through the {@link Reporter}.
 */
final class IminMobyPowerBridge {

    /** Receives the result JSON. */
    interface Reporter { void report(String json); }

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because release() may clear it on another thread while results are posted to the
     * main thread.
     */
    private volatile Reporter reporter;

    IminMobyPowerBridge(Context activity, Reporter reporter) {
        this.app = activity.getApplicationContext();
        this.reporter = reporter;
    }

    /** Cached support check. */
    private static Boolean sSupported;

    /**
     * Receives the DeviceManager once whenBound finds it initialized.
     */
    private interface WithDm { void run(DeviceManager dm); }

    /** Supported when the SDK level is high enough and the vendor service package is installed. */
    static boolean isSupported(Context app) {
        // Computed once per process; a package installed later is not seen until restart.
        if (sSupported == null) {
            boolean p = false;
            if (Build.VERSION.SDK_INT >= IminMobyPower.MIN_SDK) {
                try { app.getPackageManager().getPackageInfo(IminMobyPower.SERVICE_PACKAGE, 0); p = true; }
                catch (PackageManager.NameNotFoundException ignored) {}
            }
            sSupported = IminMobyPower.isSupported(Build.VERSION.SDK_INT, p);
        }
        return sSupported;
    }

    /** Set while a command is running; overlapping commands are rejected with {@code busy}. */
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);

    /** Stops reporting results. */
    void release() { reporter = null; }

    void handle(String rawCmd, String timesArg, boolean cardInProgress) {
        // Echoed command: trimmed and lowercased, null when absent.
        String echo = rawCmd == null ? null : rawCmd.trim().toLowerCase(Locale.ROOT);
        if (!isSupported(app)) {
            // Released is false because the busy flag was not taken yet.
            finish(echo, null, "unsupported", null, false);
            return;
        }
        IminMobyPower.Cmd cmd = IminMobyPower.parseCmd(rawCmd);
        if (cmd == null) { finish(echo, null, "bad_cmd", null, false); return; }
        if (cmd == IminMobyPower.Cmd.STATUS) {   // read-only — no busy flag, no bind
            reportStatus();
            return;
        }
        List<String> times = null;
        if (cmd == IminMobyPower.Cmd.ALARM) {
            times = IminMobyPower.parseAlarmTimes(timesArg);
            if (times == null) { finish(echo, null, "bad_times", null, false); return; }
        }
        // A reset power-cycles the reader, so it is refused while a card is being processed.
        if (cmd == IminMobyPower.Cmd.RESET && cardInProgress) {
            finish(echo, null, "card_in_progress", null, false);
            return;
        }
        // The flag is taken only after every validation has passed, so rejected input never blocks
        // later commands.
        if (BUSY.compareAndSet(false, true)) {
            final List<String> t = times; final String c = echo;
            // From here every path ends in finish with released true, which frees the flag exactly
            // once.
            whenBound(SystemClock.elapsedRealtime(), echo, dm -> {
                switch (cmd) {
                    case ON:
                        runOn(dm, c);
                        break;
                    case RESET:
                        runReset(dm, c);
                        break;
                    case ALARM:
                        send(dm, IminMobyPower.alarmCommand(t), (ok, raw) -> {
                            if (ok) saveAlarm(t);
                            finish(c, null, ok ? null : "not_delivered", raw, true);
                        });
                        break;
                    default:
                        finish(c, null, "bad_cmd", null, true);
                }
            });
        } else {
            // Another command is still running; report busy without releasing its flag.
            finish(echo, null, "busy", null, false);
        }
    }

    /** on: send ON, then poll until a reader is present or the timeout; reports present or not_seen. */
    private void runOn(DeviceManager dm, String cmd) {
        send(dm, IminMobyPower.enableCommand(true), (ok, raw) -> {
            if (!ok) {
                finish(cmd, null, "not_delivered", raw, true);
                return;
            }
            // An empty before set with no absence tracking: any reader present ends the poll at
            // once.
            pollUntil(SystemClock.elapsedRealtime(), mobyNames(), false, false,
                    (v, seen) -> v != IminMobyPower.Reattach.ABSENT,
                    verdict -> {
                        boolean present = verdict != IminMobyPower.Reattach.ABSENT;
                        finish(cmd, present ? "present" : "not_seen",
                               present ? null : "not_seen", raw, true);
                    });
        });
    }

    /** reset: note the readers present, send OFF, wait POWER_OFF_MS while sampling for absence,
     *  then power on and check for a re-attach. */
    private void runReset(DeviceManager dm, String cmd) {
        Set<String> before = mobyNames();   // readers present before OFF

        send(dm, IminMobyPower.enableCommand(false), (vOff, rawOff) -> {
            // A missing OFF confirmation does not stop the reset; vOff later decides between
            // no_power_cycle and not_delivered.
            if (!vOff) Log.w(TAG, "power off not confirmed, powering on anyway: " + rawOff);
            long offAt = SystemClock.elapsedRealtime();

            boolean[] sawAbsent = {false};
            Runnable offWait = new Runnable() {
                @Override public void run() {
                    if (mobyNames().isEmpty()) sawAbsent[0] = true;
                    if (SystemClock.elapsedRealtime() - offAt < IminMobyPower.POWER_OFF_MS) {
                        main.postDelayed(this, IminMobyPower.POLL_MS);
                        return;
                    }
                    // Always power back on, whether or not OFF was confirmed.
                    powerOn(dm, cmd, before, sawAbsent[0], vOff, rawOff, 0);
                }
            };
            // The first sample comes at most POWER_OFF_MS after the send, so a short off period
            // still gets one check.
            main.postDelayed(offWait, Math.min(IminMobyPower.POLL_MS, IminMobyPower.POWER_OFF_MS));
        });
    }

    /** Sends ON (retried once after 1 s if not delivered), then polls USB until the reader
     *  re-attaches or the timeout, and reports the reset result. */
    private void powerOn(DeviceManager dm, String cmd, Set<String> before, boolean sawAbsent,
                         boolean offOk, String rawOff, int attempt) {
        send(dm, IminMobyPower.enableCommand(true), (vOn, rawOn) -> {
            if (!vOn) {
                if (attempt == 0) {
                    Log.w(TAG, "power on not delivered, retrying once: " + rawOn);
                    // The retry waits five POLL_MS, 1000 ms, and passes attempt 1 so it can retry
                    // only once.
                    main.postDelayed(() -> powerOn(dm, cmd, before, sawAbsent, offOk, rawOff, 1),
                            IminMobyPower.POLL_MS * 5);
                } else {
                    Log.e(TAG, "power on failed twice — reader may stay unpowered until `on`: " + rawOn);
                    finish(cmd, null, "power_on_failed", rawOn, true);
                }
                return;
            }
            // sawAbsent from the off period carries into the poll, so an absence seen there
            // already counts as a re-attach.
            pollUntil(SystemClock.elapsedRealtime(), before, sawAbsent, true,
                    (verdict, seen) -> verdict == IminMobyPower.Reattach.REATTACHED,
                    verdict -> {
                        String err = IminMobyPower.resetError(offOk, verdict);
                        String reader = verdict == IminMobyPower.Reattach.REATTACHED ? "reattached"
                                : verdict == IminMobyPower.Reattach.STILL_SAME ? "present" : "not_seen";
                        // An undelivered OFF reports the OFF response, otherwise the ON response.
                        finish(cmd, reader, err,
                               "not_delivered".equals(err) ? rawOff : rawOn, true);
                    });
        });
    }

    private interface Done { boolean test(IminMobyPower.Reattach verdict, boolean sawAbsent); }

    private interface OnVerdict { void accept(IminMobyPower.Reattach verdict); }

    /** Polls USB presence every POLL_MS until done accepts the verdict or REATTACH_TIMEOUT_MS passes. */
    private void pollUntil(long t0, Set<String> before, boolean sawAbsent, boolean isReset,
                           Done done, OnVerdict onV) {
        // A one-element array lets the posted Runnable update the absence flag across runs.
        boolean[] sa = { sawAbsent };
        Runnable p = new Runnable() {
            @Override public void run() {
                Set<String> now = mobyNames();
                // Absence is tracked only for a reset.
                if (isReset && now.isEmpty()) sa[0] = true;
                IminMobyPower.Reattach verdict = IminMobyPower.reattachVerdict(before, sa[0], now);
                // On timeout the last verdict is reported, which may be STILL_SAME or ABSENT.
                if (done.test(verdict, sa[0]) ||
                        SystemClock.elapsedRealtime() - t0 >= IminMobyPower.REATTACH_TIMEOUT_MS) {
                    onV.accept(verdict);
                    return;
                }
                main.postDelayed(this, IminMobyPower.POLL_MS);
            }
        };
        // The first check runs on the next main loop turn, not after a POLL_MS delay.
        main.post(p);
    }

    /** Device names of the attached Moby readers; empty when none or when enumeration fails. */
    private Set<String> mobyNames() {
        Set<String> names = new HashSet<>();
        try {
            UsbManager um = (UsbManager) app.getSystemService(Context.USB_SERVICE);
            if (um == null) return names;
            for (UsbDevice d : um.getDeviceList().values())
                if (ReaderLiveness.isMobyUsbDevice(d.getVendorId(), d.getProductId()))
                    names.add(d.getDeviceName());
        } catch (Exception e) {
            Log.w(TAG, "usb enumerate failed: " + e.getMessage());
        }
        return names;
    }

    /** Runs action once the DeviceManager is initialized, checking every 100 ms; reports
     *  {@code not_bound} if getting it throws or BIND_TIMEOUT_MS passes. */
    private void whenBound(long t0, String cmd, WithDm action) {
        DeviceManager dm;
        try {
            // Throwable is caught so linkage errors from the vendor SDK also end in not_bound.
            dm = DeviceManager.getDeviceManager(app, false);
        } catch (Throwable t) {
            Log.e(TAG, "IminLibs init failed", t);
            finish(cmd, null, "not_bound", t.toString(), true);
            return;
        }
        if (dm.isInitialized()) {
            action.run(dm);
            return;
        }
        if (SystemClock.elapsedRealtime() - t0 >= IminMobyPower.BIND_TIMEOUT_MS) {
            finish(cmd, null, "not_bound", null, true);
            return;
        }
        // Re-fetches the DeviceManager on each retry; t0 stays fixed so the overall deadline
        // holds.
        main.postDelayed(() -> whenBound(t0, cmd, action), 100);
    }

    /** Result of one send: whichever of the service callback, the timeout or a send failure comes first. */
    private interface Delivered { void on(boolean delivered, String raw); }

    private void send(DeviceManager dm, String command, Delivered cb) {
        // Whichever of timeout, callback or send failure sets this first is the only one that
        // calls cb.
        AtomicBoolean settled = new AtomicBoolean(false);
        Runnable timer = () -> {
            if (settled.compareAndSet(false, true)) cb.on(false, "timeout");
        };
        main.postDelayed(timer, IminMobyPower.CALLBACK_TIMEOUT_MS);
        try {
            Log.i(TAG, "send " + command);
            dm.sendAMCommandAsyn(command, new IAsyncCallback.Stub() {
                @Override public void onResult(String data) {     // binder thread → main
                    Log.i(TAG, "result " + data);
                    // Settled is checked on the main thread, so a late callback after the timeout
                    // is dropped.
                    main.post(() -> {
                        if (!settled.compareAndSet(false, true)) return;
                        main.removeCallbacks(timer);
                        cb.on(IminMobyPower.envelopeDelivered(data), data);
                    });
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "sendAMCommandAsyn failed", t);
            main.post(() -> {
                if (!settled.compareAndSet(false, true)) return;
                main.removeCallbacks(timer);
                cb.on(false, t.toString());
            });
        }
    }

    private void saveAlarm(List<String> times) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(IminMobyPower.PREF_ALARM, IminMobyPower.storeAlarm(times)).apply();
    }

    private void reportStatus() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        String json = IminMobyPower.statusResult(
                IminMobyPower.loadAlarm(sp.getString(IminMobyPower.PREF_ALARM, "")), Build.MODEL);
        Log.i(TAG, "done " + json);
        Reporter r = reporter;
        // Status never touches the busy flag, so it can run while another command is in progress.
        if (r != null) r.report(json);
    }

    /** Reports a result; released clears the busy flag first. */
    private void finish(String cmd, String reader, String error, String raw, boolean released) {
        // Cleared before reporting, so a command sent from within the report callback is not
        // rejected as busy.
        if (released) BUSY.set(false);
        String json = IminMobyPower.result(cmd, reader, error, raw);
        Log.i(TAG, "done " + json);
        Reporter r = reporter;
        if (r != null) r.report(json);
    }

    private static final String TAG = "IminMobyPower";
}
