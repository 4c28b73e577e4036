/*
 * Drives one card reader through search, connection and a firmware check, then a guarded firmware
 * write followed by verification and configuration restore. A single instance serves the whole
 * process. Every asynchronous step captures a token, and acts only while that token equals
 * `generation`, the reader is held and MobySession still owns `owner`. Incrementing `generation`
 * in fail, close or a new step therefore silences older callbacks and timeouts. update() and
 * startAutomatic() re-run search so the reader is identified again; checkPower, file verification,
 * a saved pending record, the foreground service, foregroundReady, a 60-second wait, a recovery
 * search and configure follow in that order.
 */
package com.pelrovio.admin_rest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class MobyFirmwareController {
    /**
     * Lazily created by get and never cleared, so state such as the pending-update flags survives
     * screens that come and go.
     */
    private static MobyFirmwareController instance;

    /**
     * Keeps only the application context, so the singleton does not pin an Activity; synchronized
     * so two first callers still create one instance.
     */
    static synchronized MobyFirmwareController get(Context context) {
        if (instance == null) {
            instance = new MobyFirmwareController(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;
    /**
     * Identity token handed to MobySession to claim, check and release the shared reader; only its
     * reference matters.
     */
    private final Object owner = new Object();
    /**
     * Timeouts, retry delays and every Once response run on the main looper through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one observer at a time; observe replaces it and detach clears it only when the same
     * Runnable is passed.
     */
    private Runnable observer;
    private DeviceManager reader;
    /**
     * The single pending timeout; starting a new one removes the previous one first.
     */
    private Runnable deadline;
    /**
     * Incremented by each new search or connection, by fail, by close and after a successful
     * write, so any callback holding an older value is ignored.
     */
    private long generation;

    boolean automatic;
    private Device automaticDevice;
    /**
     * Run once, after close has released the reader, then set back to null.
     */
    private Runnable automaticClosed;

    final List<Device> devices = new ArrayList<>();
    private Device selected;
    MobyFirmwarePolicy.Info info;
    MobyFirmwareFiles available;
    /**
     * Reader identity and package captured when an update or restore is requested; later reads are
     * compared against these, not against `info`.
     */
    private MobyFirmwarePolicy.Info updateIdentity;
    private MobyFirmwareFiles updatePackage;
    /**
     * Handed from file verification to foregroundReady, which clears it on use, so a second
     * foregroundReady call does nothing.
     */
    private File preparedFile;
    boolean busy, updating, waitingPower, completed;
    private boolean recovering, preparing, restoring;
    /**
     * True from the start of foregroundReady until the write reports success; while set, fail
     * leaves busy and updating in place so nothing restarts and close refuses.
     */
    private boolean writePending;
    /**
     * Counts empty recovery searches since the transfer. The first and second empty results retry
     * after 10 seconds; the third fails (++ gives 1, 2, then 3, which is not below 3).
     */
    private int recoveryAttempts;
    /**
     * -1 means no percentage is known; 100 is set only after configuration is restored.
     */
    int progress = -1;
    String message = "Connect a reader to check its firmware.";

    private MobyFirmwareController(Context context) {
        this.context = context;
        // A non-empty pendingSerial means a write was recorded but configure never cleared it.
        // Only the message changes; no update is resumed.
        String pending = context.getSharedPreferences("moby_firmware", Context.MODE_PRIVATE).getString("pendingSerial", "");
        if (!pending.isEmpty()) {
            message = "A previous update was not verified (" + pending
                    + "). Connect that reader to check it. No update will restart automatically.";
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("moby_firmware", Context.MODE_PRIVATE);
    }

    /**
     * Notifies at once so the new observer renders the current state without waiting for the next
     * change.
     */
    void observe(Runnable observer) {
        this.observer = observer;
        changed();
    }

    /**
     * Leaving the screen releases the reader unless a write is in progress, which must keep its
     * session.
     */
    void detach(Runnable observer) {
        if (this.observer != observer) return;
        this.observer = null;
        if (!updating) close();
    }

    private void changed() {
        if (observer != null) observer.run();
    }

    /**
     * The guard every callback uses: the token must be the latest, the reader still held and the
     * session still owned.
     */
    private boolean current(long token) {
        return token == generation && reader != null && MobySession.owns(owner);
    }

    private void state(String text) {
        message = text;
        changed();
    }

    /**
     * The deadline checks only the token, so any later increment of generation makes an armed
     * timeout harmless even if removeCallbacks missed it.
     */
    private void timeout(long token, long delay, String text) {
        if (deadline != null) handler.removeCallbacks(deadline);
        deadline = () -> { if (token == generation) fail(text); };
        handler.postDelayed(deadline, delay);
    }

    private void cancelTimeout() {
        if (deadline != null) handler.removeCallbacks(deadline);
        deadline = null;
    }

    /**
     * Public entry; ignored while another step runs or an update is active.
     */
    void search() {
        if (!busy && !updating) search(false);
    }

    /**
     * Releases any held reader before searching. The 15-second timeout covers a release that never
     * completes, and the continuation runs only if no newer operation began meanwhile.
     */
    private void search(boolean isRecovery) {
        final long token = ++generation;
        busy = true;
        state("Waiting for the previous reader connection to close…");
        timeout(token, 15_000, "Reader connection did not close. Restart the app before reconnecting. No firmware write was started.");
        releasePhysical(() -> { if (token == generation) beginSearch(isRecovery, token); });
    }

    private void beginSearch(boolean isRecovery, long token) {
        // While the previous session is still closing, this polls every 250 ms with the same token
        // instead of acquiring early.
        if (MobySession.isReleasing()) {
            handler.postDelayed(() -> { if (token == generation) beginSearch(isRecovery, token); }, 250);
            return;
        }
        // Clears the previous reader's results so the UI never shows stale data from another
        // device.
        recovering = isRecovery;
        info = null;
        available = null;
        devices.clear();
        selected = null;
        progress = -1;
        // May return null when another owner (for example a payment) holds the reader; a release
        // still in progress is retried, any other null fails.
        reader = MobySession.acquire(owner, true);
        if (reader == null) {
            if (MobySession.isReleasing()) {
                handler.postDelayed(() -> { if (token == generation) beginSearch(isRecovery, token); }, 250);
            } else {
                fail("Finish the current payment or reader connection, then tap Search again.");
            }
            return;
        }
        busy = true;
        // An automatic run that already knows its device skips discovery. busy is cleared first
        // because connect returns early while busy, and the device is added because connect
        // accepts only listed devices.
        if (automatic && !isRecovery && automaticDevice != null) {
            devices.add(automaticDevice);
            busy = false;
            connect(automaticDevice);
            return;
        }
        state(isRecovery ? "Reconnecting to the updated reader…" : preparing
                ? "Reconnecting to verify this reader before updating…" : "Searching for readers…");
        // The 65-second timeout outlasts the 10-second scan passed to searchDevices below.
        timeout(token, 65_000, "Reader search timed out. Check power and connection, then search again.");
        // Reader type "9" selects Bluetooth; anything else searches over USB.
        CommunicationType type = "9".equals(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("card_reader_type", "10"))
                ? CommunicationType.Bluetooth : CommunicationType.Usb;
        try {
            // The scan is restricted to the single communication type chosen above.
            reader.searchDevices(context, false, 10_000L, (short) -100, (short) -26,
                    Collections.singletonList(type), new SearchListener() {
                        @Override public void onDeviceDiscovered(Device device) {
                            // Drops results from an older search, other transports and duplicates
                            // with the same type, name and identifier.
                            if (!current(token) || device.getConnectionType() != type) return;
                            for (Device existing : devices) {
                                if (existing.getConnectionType() == device.getConnectionType()
                                        && Objects.equals(existing.getName(), device.getName())
                                        && Objects.equals(existing.getIdentifier(), device.getIdentifier())) return;
                            }
                            devices.add(device);
                            changed();
                        }
                        @Override public void onDiscoveryComplete() {
                            if (!current(token)) return;
                            cancelTimeout();
                            busy = false;
                            // When reconnecting for an update, the device whose label contains the
                            // recorded serial is chosen, the last match winning. If none matches
                            // but exactly one device was found, that one is used.
                            if (isRecovery || preparing) {
                                Device match = null;
                                for (Device device : devices) {
                                    if (label(device).contains(updateIdentity.serial)) match = device;
                                }
                                if (match == null && devices.size() == 1) match = devices.get(0);
                                if (match != null) {
                                    connect(match);
                                } else if (isRecovery && devices.isEmpty() && ++recoveryAttempts < 3) {
                                    busy = true;
                                    state("Waiting for the reader to restart…");
                                    handler.postDelayed(() -> { if (token == generation) search(true); }, 10_000);
                                } else {
                                    fail("Cannot identify the selected reader. Keep it connected, then search and check its serial number.");
                                }
                            } else {
                                // A plain search ends here and waits for the user to pick a device
                                // through connect.
                                state(devices.isEmpty()
                                        ? "No reader found. Check the connection and search again."
                                        : "Select a reader below. Firmware is checked automatically after connection.");
                            }
                        }
                    });
        } catch (Exception e) {
            fail("Cannot search: " + e.getMessage());
        }
    }

    /**
     * Builds "type · identifier\nname". When the device name is a key in the USB device list and
     * permission is granted, the USB serial replaces the SDK identifier; any error keeps the
     * identifier. The serial matching in onDiscoveryComplete depends on this text.
     */
    String label(Device device) {
        String identifier = device.getIdentifier();
        try {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            UsbDevice usb = manager.getDeviceList().get(device.getName());
            if (usb != null && manager.hasPermission(usb) && usb.getSerialNumber() != null) {
                identifier = usb.getSerialNumber();
            }
        } catch (Exception ignored) { }
        return device.getConnectionType() + " · " + identifier + "\n" + device.getName();
    }

    /**
     * Refuses devices not in the current list and calls made while busy. A fresh token makes
     * callbacks from any earlier connection inert.
     */
    void connect(Device device) {
        if (busy || reader == null || !devices.contains(device)) return;
        selected = device;
        busy = true;
        info = null;
        available = null;
        final long token = ++generation;
        state("Connecting and checking firmware…");
        timeout(token, 65_000, "Reader connection timed out. Check USB permission and power, then search again.");
        try {
            reader.getConfigurationManager().activateDevice(device);
            reader.initialize(context, true, new DeviceStatusHandler() {
                // Per-connection flag, so repeated onConnected events inspect the reader only
                // once.
                private boolean connected;
                @Override public synchronized void onConnected() {
                    // During a write, connection events are ignored unless this is the post-update
                    // recovery connection.
                    if (!current(token) || connected || (updating && !recovering)) return;
                    connected = true;
                    MobyFirmwareInspector.read(reader, actual -> {
                        if (!current(token)) return;
                        info = actual;
                        MobyFirmwareStatus.record(context, actual);
                        // After a transfer, the reader must match the captured identity and report
                        // the package's firmware and config versions before configuration is
                        // restored.
                        if (recovering) {
                            if (MobyFirmwarePolicy.verifies(updateIdentity, actual,
                                    updatePackage.version, updatePackage.configVersion)) {
                                configure(token);
                            } else {
                                fail("Update not verified: reader identity or firmware version does not match. Check this reader before retrying.");
                            }
                        } else if (preparing) {
                            boolean acceptable;
                            // An automatic run whose pending record names this serial, and which
                            // already verifies, is treated as a restore: the firmware is in place
                            // and only configuration is missing.
                            if (automatic && actual != null
                                    && prefs().getString("pendingSerial", "").equals(actual.serial)
                                    && MobyFirmwarePolicy.verifies(updateIdentity, actual,
                                    updatePackage.version, updatePackage.configVersion)) {
                                restoring = true;
                            }
                            if (restoring) {
                                acceptable = MobyFirmwarePolicy.verifies(updateIdentity, actual,
                                        updatePackage.version, updatePackage.configVersion);
                            } else {
                                // For a fresh update, the reader must have the same identity as
                                // when Update was pressed, and the package must still apply (an
                                // empty reason).
                                acceptable = actual != null && updateIdentity.identity().equals(actual.identity())
                                        && updatePackage.reason(actual).isEmpty();
                            }
                            if (!acceptable) {
                                fail("Reader identity or version changed. Search and review the reader again.");
                                return;
                            }
                            preparing = false;
                            // A restore skips power checks and the write and goes straight to
                            // configuration.
                            if (restoring) {
                                configure(token);
                            } else {
                                checkPower(token, actual, updatePackage);
                            }
                        } else {
                            // Inspection only: the connection stays open and the message is chosen
                            // in order: restore offered, no package found, update available, or
                            // the package's reason for not applying.
                            cancelTimeout();
                            busy = false;
                            try {
                                available = MobyFirmwareFiles.select(context, actual);
                            } catch (Exception e) {
                                fail("Cannot read bundled firmware: " + e.getMessage());
                                return;
                            }
                            state(canRestore()
                                    ? "Firmware is current. Tap Verify / restore configuration to finish the previous update."
                                    : available == null
                                    ? "Could not identify a compatible firmware package. Collection settings are unchanged."
                                    : available.reason(info).isEmpty()
                                    ? "Firmware update available. Keep the reader powered and tap Update to begin."
                                    : available.reason(info));
                        }
                    });
                }
                @Override public void onDisconnected() {
                    // Disconnects during a write are expected while the reader reboots, so they
                    // are ignored then.
                    if (current(token) && !updating) { info = null; available = null;
                        fail("Reader disconnected. Reconnect and search again."); }
                }
                @Override public void onError(String text) {
                    // During an update, errors count only once the recovery connection is under
                    // way.
                    if (current(token) && (!updating || recovering)) fail("Reader error: " + text);
                }
            });
        } catch (Exception e) {
            fail("Cannot connect: " + e.getMessage());
        }
    }

    /**
     * An empty reason from the package means it applies to the inspected reader.
     */
    boolean canUpdate() {
        return !busy && !updating && available != null && available.reason(info).isEmpty();
    }

    /**
     * Offered only when the pending record names this reader's serial and version and the reader
     * already verifies against the package. That means firmware was written but configure never
     * finished.
     */
    boolean canRestore() {
        return !busy && !updating && available != null && info != null
                && prefs().getString("pendingSerial", "").equals(info.serial)
                && prefs().getString("pendingVersion", "").equals(info.version)
                && MobyFirmwarePolicy.verifies(info, info, available.version, available.configVersion);
    }

    /**
     * Restores reconnect through search with preparing and restoring set, so identity is checked
     * again before configuring.
     */
    void restoreConfiguration() {
        if (!canRestore()) return;
        updateIdentity = info;
        updatePackage = available;
        preparing = true;
        restoring = true;
        search(false);
    }

    /**
     * Captures the inspected reader and package, then reconnects so they are re-read before
     * anything is written.
     */
    void update() {
        if (!canUpdate()) return;
        updateIdentity = info;
        updatePackage = available;
        preparing = true;
        restoring = false;
        search(false);
    }

    /**
     * Automatic runs may start only when nothing is in progress and no reader is held.
     */
    boolean idleForAutomatic() {
        return !busy && !updating && reader == null;
    }

    /**
     * Returns false without changing any state when not idle, when an argument is null or when the
     * package does not apply. Otherwise it remembers the device for a direct connect and the
     * callback to run after close.
     */
    boolean startAutomatic(MobyFirmwarePolicy.Info identity, MobyFirmwareFiles files,
                           Device device, Runnable closed) {
        if (!idleForAutomatic() || identity == null || files == null
                || device == null || !files.reason(identity).isEmpty()) return false;
        automatic = true;
        completed = false;
        waitingPower = false;
        automaticDevice = device;
        automaticClosed = closed;
        updateIdentity = identity;
        updatePackage = files;
        preparing = true;
        restoring = false;
        search(false);
        return true;
    }

    /**
     * Restarts the pre-update sequence of an automatic run that stopped before writing; completed
     * runs and active writes are left alone.
     */
    void retryAutomatic() {
        if (!automatic || busy || updating || completed) return;
        preparing = true;
        restoring = false;
        waitingPower = false;
        search(false);
    }

    /**
     * Reads battery and charging state. A level that is missing or cannot be parsed stays -1, and
     * powerReady is told whether the reader is on USB.
     */
    private void checkPower(long token, MobyFirmwarePolicy.Info actual,
                            MobyFirmwareFiles files) {
        busy = true;
        state("Checking reader power…");
        timeout(token, 25_000, "Pre-update check timed out. No firmware write was started.");
        try {
            reader.getBatteryLevelWithChargingStatus(new Once() {
                @Override void received(Map<Parameter, Object> result) {
                    if (!current(token)) return;
                    if (!MobyFirmwareInspector.success(result)) {
                        fail("Cannot read reader power. Reconnect and check again.");
                        return;
                    }
                    int battery = -1;
                    try { battery = Integer.parseInt(String.valueOf(result.get(Parameter.BatteryLevel))); }
                    catch (Exception ignored) { }
                    boolean charging = Boolean.parseBoolean(String.valueOf(result.get(Parameter.IsDeviceCharging)));
                    if (!MobyFirmwareInspector.success(result)
                            || !MobyFirmwarePolicy.powerReady(battery, charging,
                            selected.getConnectionType() == CommunicationType.Usb)) {
                        // Automatic runs poll every 3 seconds with no timeout while waitingPower
                        // stays set; close clears it, which ends the polling.
                        if (automatic) {
                            waitingPower = true;
                            cancelTimeout();
                            state("Connect reader power and charge to at least 50%. This update starts when ready. Close × to cancel before writing.");
                            handler.postDelayed(() -> {
                                if (current(token) && waitingPower) checkPower(token, actual, files);
                            }, 3000);
                            return;
                        }
                        fail("Connect reader power and charge its battery to at least 50%, then check again.");
                        return;
                    }
                    // After a power wait the session may be stale, so it reconnects and
                    // re-verifies identity. That second pass reaches here with waitingPower false
                    // and goes on to file verification.
                    if (waitingPower) {
                        waitingPower = false;
                        preparing = true;
                        search(false);
                        return;
                    }
                    state("Verifying firmware file…");
                    // File verification runs off the main thread; its outcome is posted back and
                    // checked against the token again.
                    new Thread(() -> {
                        try {
                            File verified = files.verifiedFile(context);
                            handler.post(() -> {
                                if (!current(token)) return;
                                updateIdentity = actual;
                                updatePackage = files;
                                preparedFile = verified;
                                // The pending record is saved synchronously with commit before
                                // updating is set. A write that is interrupted can then be
                                // recognised by the constructor and canRestore, and a failed save
                                // stops before any write.
                                if (!prefs().edit().putString("pendingSerial", actual.serial)
                                        .putString("pendingVersion", files.version).commit()) {
                                    fail("Cannot save update recovery information. No firmware write was started.");
                                    return;
                                }
                                cancelTimeout();
                                updating = true;
                                recovering = false;
                                state("Starting firmware update… Keep the reader connected.");
                                // foregroundReady, which performs the write, needs updating and
                                // preparedFile as set just above.
                                Intent foreground = new Intent(context, MobyFirmwareService.class);
                                try {
                                    if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(foreground);
                                    else context.startService(foreground);
                                } catch (Exception e) { fail("Cannot start update service: " + e.getMessage()); }
                            });
                        } catch (Exception e) {
                            handler.post(() -> { if (current(token)) fail("Firmware verification failed: " + e.getMessage()); });
                        }
                    }, "moby-firmware-verify").start();
                }
            });
        } catch (Exception e) {
            fail("Cannot read reader power: " + e.getMessage());
        }
    }

    /**
     * Consumes preparedFile once. The 20-minute timeout (20 × 60 × 1000 = 1,200,000 ms) covers
     * entering update mode and the whole transfer.
     */
    void foregroundReady() {
        if (!updating || preparedFile == null || reader == null) return;
        final long token = generation;
        final String path = preparedFile.getAbsolutePath();
        preparedFile = null;
        timeout(token, 20L * 60L * 1000L,
                "Firmware update timed out; outcome is unknown. Keep power connected and check the reader again. No automatic retry.");
        // Set before update mode is requested, so any failure from here on is reported as an
        // unverified outcome rather than a clean stop.
        writePending = true;
        try {
            reader.enableFirmwareUpdateMode(new Once() {
                @Override void received(Map<Parameter, Object> mode) {
                    if (!current(token)) return;
                    if (!MobyFirmwareInspector.success(mode)) {
                        fail("Cannot enter firmware update mode: " + MobyFirmwareInspector.error(mode));
                        return;
                    }
                    try {
                        reader.updateFirmware(path, 0, new Once() {
                            @Override public void onProgress(ProgressMessage type, String value) {
                                handler.post(() -> {
                                    if (!current(token)) return;
                                    progress = -1;
                                    // Only "n/total" text yields a percentage: "37/200" gives 3700
                                    // / 200 = 18, capped at 100. Other text, or a zero total that
                                    // throws, leaves -1 and shows an ellipsis.
                                    if (value != null && value.matches("[0-9]+/[0-9]+")) {
                                        String[] parts = value.split("/");
                                        try {
                                            progress = (int) Math.min(100,
                                                    Long.parseLong(parts[0]) * 100 / Long.parseLong(parts[1]));
                                        } catch (Exception ignored) { }
                                    }
                                    state("Updating firmware" + (progress >= 0 ? " · " + progress + "%" : "…")
                                            + "\nKeep the reader connected and powered.");
                                });
                            }
                            @Override void received(Map<Parameter, Object> result) {
                                if (!current(token)) return;
                                if (!MobyFirmwareInspector.success(result)) {
                                    fail("Firmware update failed: " + MobyFirmwareInspector.error(result)
                                            + ". Reconnect to check the actual version before retrying.");
                                    return;
                                }
                                // On success, generation is incremented so callbacks from the old
                                // connection are dropped, and the reader is released. The
                                // reconnect token is taken afterwards, and the delayed recovery
                                // search runs only if nothing newer happened and the update is
                                // still active.
                                writePending = false;
                                cancelTimeout();
                                generation++;
                                releasePhysical();
                                long reconnect = generation;
                                recovering = true;
                                recoveryAttempts = 0;
                                progress = -1;
                                state("Firmware transferred. Waiting 60 seconds for the reader to restart…");
                                handler.postDelayed(() -> {
                                    if (reconnect == generation && updating) search(true);
                                }, 60_000);
                            }
                        });
                    } catch (Exception e) {
                        fail("Firmware update could not start: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            fail("Firmware update could not start: " + e.getMessage());
        }
    }

    /**
     * Applies the bundled JSON provisioning, then selects key 1; only after both succeed is the
     * update considered finished.
     */
    private void configure(long token) {
        state("Version verified. Restoring reader configuration…");
        timeout(token, 65_000, "Firmware version verified, but reader configuration timed out. Reconnect before collecting payment.");
        try {
            reader.getConfigurationManager().performJsonProvisioningString(
                    MobyFirmwareFiles.provisioning(context), new Once() {
                @Override void received(Map<Parameter, Object> config) {
                    if (!current(token)) return;
                    if (!MobyFirmwareInspector.success(config)) {
                        fail("Reader configuration failed after update: " + MobyFirmwareInspector.error(config));
                        return;
                    }
                    try {
                        reader.getConfigurationManager().selectE2EKey(1, new Once() {
                            @Override void received(Map<Parameter, Object> key) {
                                if (!current(token)) return;
                                if (!MobyFirmwareInspector.success(key)) {
                                    fail("Reader key selection failed after update.");
                                    return;
                                }
                                // Success clears the pending record, stores the last successful
                                // serial, version and time, and stops the foreground service.
                                // Automatic runs, or runs with no observer, then release the
                                // reader.
                                cancelTimeout();
                                updating = false;
                                busy = false;
                                recovering = false;
                                progress = 100;
                                prefs().edit().remove("pendingSerial").remove("pendingVersion")
                                        .putString("lastSuccessSerial", info.serial)
                                        .putString("lastSuccessVersion", info.version)
                                        .putLong("lastSuccessAt", System.currentTimeMillis())
                                        .apply();
                                context.stopService(new Intent(context, MobyFirmwareService.class));
                                completed = true;
                                state(automatic
                                        ? "Update complete. Firmware verified and payment configuration restored."
                                        : "Firmware verified. Reader configuration restored. Close maintenance to resume collection.");
                                if (automatic || observer == null) close();
                            }
                        });
                    } catch (Exception e) {
                        fail("Reader key selection failed after update: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            fail("Cannot restore reader configuration: " + e.getMessage());
        }
    }

    /**
     * Always cancels the timeout and increments generation. While a write is pending it keeps busy
     * and updating, so the UI cannot start anything and close refuses; otherwise it resets every
     * step flag and stops the service.
     */
    private void fail(String text) {
        cancelTimeout();
        generation++;
        if (writePending) {
            busy = true;
            waitingPower = false;
            progress = -1;
            state(text + "\nUpdate outcome is unverified. Keep reader power connected. Reopen the app and check this reader before taking payments. No automatic retry.");
            return;
        }
        busy = false;
        updating = false;
        recovering = false;
        preparing = false;
        restoring = false;
        waitingPower = false;
        available = null;
        progress = -1;
        context.stopService(new Intent(context, MobyFirmwareService.class));
        state(text);
        // With no screen observing, nothing else would release the reader, so it is closed here.
        if (observer == null) close();
    }

    private void releasePhysical() {
        releasePhysical(null);
    }

    /**
     * The field is cleared before releasing, so current() fails for every pending callback. Only
     * the owning session is released, and a release error becomes a failure. When nothing is held,
     * the continuation runs at once.
     */
    private void releasePhysical(Runnable cleanlyReleased) {
        DeviceManager local = reader;
        reader = null;
        if (local != null && MobySession.owns(owner)) {
            try { local.cancelSearch(); } catch (Exception ignored) { }
            try { local.stopInitialization(); } catch (Exception ignored) { }
            try { MobySession.release(owner, cleanlyReleased); }
            catch (Exception e) { fail("Could not close the previous reader connection. Restart the app before reconnecting."); }
        } else if (cleanlyReleased != null) {
            cleanlyReleased.run();
        }
    }

    /**
     * Refused during a write. The closed callback is detached before release so it runs at most
     * once, after MobySession has released and forgotten the owner.
     */
    void close() {
        if (updating) return;
        generation++;
        cancelTimeout();
        Runnable next = automaticClosed;
        automaticClosed = null;
        automatic = false;
        waitingPower = false;
        releasePhysical(() -> { MobySession.forget(owner); if (next != null) next.run(); });
        // These resets happen at once, while the physical release may finish later.
        busy = false;
        preparing = false;
        info = null;
        available = null;
        devices.clear();
    }

    /**
     * Wraps an SDK response callback so its result is handled on the main looper and at most once;
     * the delivered flag is read and written only inside the posted Runnable.
     */
    private abstract class Once extends MobyFirmwareInspector.Response {
        private boolean delivered;
        @Override public final void onResponse(Map<Parameter, Object> result) {
            handler.post(() -> {
                if (!delivered) {
                    delivered = true;
                    received(result);
                }
            });
        }
        abstract void received(Map<Parameter, Object> result);
    }
}
