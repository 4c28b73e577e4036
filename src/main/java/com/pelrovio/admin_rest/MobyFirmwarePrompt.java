/*
 * Drives the firmware-update dialog from one shared instance that lives on the main thread.
 * checked() records the reader and selects a package with its key. A 500 ms tick then shows the
 * dialog once the activity is connected and idle and the key has not been ignored. startUpdate
 * hands the run to the controller and observes it. render draws either the dialog text and
 * controls or, when the run is minimized, a badge on the window. The resumed and paused calls from
 * the activity attach and detach views, because the views belong to the current activity window.
 */
package com.pelrovio.admin_rest;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.lang.ref.WeakReference;
import java.util.List;

/** In-app prompt offering a reader firmware update and showing its progress. */
final class MobyFirmwarePrompt {
    /**
     * All static entry points work on this single instance, so prompt and run state outlive any
     * one activity instance.
     */
    private static final MobyFirmwarePrompt INSTANCE = new MobyFirmwarePrompt();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MobyFirmwarePromptPolicy policy = new MobyFirmwarePromptPolicy();
    /**
     * Stored as one Runnable so removeCallbacks(tick) can cancel the pending poll; a fresh method
     * reference would not match.
     */
    private final Runnable tick = this::tick;
    /**
     * Reposts render to the main looper, so view updates never run on the thread that notifies the
     * observer.
     */
    private final Runnable observer = () -> handler.post(this::render);
    /**
     * Weak so the prompt never keeps a finished activity alive. Every use checks it for null
     * first.
     */
    private WeakReference<MainActivity> host = new WeakReference<>(null);
    private DeviceManager reader;
    private Device device;
    private MobyFirmwareFiles pack;
    private MobyFirmwarePolicy.Info info;
    /**
     * Null means there is nothing to offer. It also tells tick to stop polling and gives
     * policy.ignore nothing to record.
     */
    private List<String> key;
    private long generation;
    private AlertDialog dialog;
    private Button badge, ignore, update, retry;
    private TextView status;
    private ProgressBar progress;
    private boolean foreground, started, minimized;
    private MobyFirmwareController controller;

    static void resumed(MainActivity activity) {
        INSTANCE.host = new WeakReference<>(activity);
        INSTANCE.foreground = true;
        INSTANCE.render();
        INSTANCE.schedule();
    }

    static void paused(MainActivity activity) {
        MobyFirmwarePrompt m = INSTANCE;
        // A pause from an activity other than the current host is ignored, so an old instance
        // pausing late cannot tear down the new one's prompt.
        if (m.host.get() != activity) return;
        m.foreground = false;
        // A started run that is not writing is closed outright. While writing, only the view is
        // minimized so the badge returns on resume.
        if (m.started && m.controller != null && !m.controller.updating) {
            m.closePrompt(); 
        } else if (m.started) {
            m.minimized = true;  // write in progress; keep it running in the background
        }
        // Views are dropped because they belong to the paused window. render recreates the badge
        // on resume when minimized is still set.
        m.hideDialog(); m.removeBadge(); m.handler.removeCallbacks(m.tick);
    }

    static void checked(MainActivity activity, DeviceManager manager, Device discovered,
                        long sessionGeneration, MobyFirmwarePolicy.Info detected) {
        activity.runOnUiThread(() -> {
            final MobyFirmwarePrompt m = INSTANCE;
            // Stale sessions are rejected, and a running update never has its reader, device or
            // package swapped.
            if (!activity.firmwarePromptConnected(manager, sessionGeneration) || m.started) return;
            m.host = new WeakReference<>(activity);
            m.reader = manager; m.device = discovered; m.generation = sessionGeneration; m.info = detected;
            m.pack = null; m.key = null;
            // Any failure while selecting a package is treated as no package, which hides the
            // dialog.
            try { m.pack = MobyFirmwareFiles.select(activity, detected); } catch (Exception bad) { m.pack = null; }
            if (m.pack != null && m.pack.reason(detected).isEmpty()) {
                m.key = MobyFirmwarePromptPolicy.key(detected, m.pack.version, m.pack.configVersion, m.pack.sha256);
                m.schedule();
            } else m.hideDialog();
        });
    }

    /**
     * Clearing first keeps at most one tick pending. Ticks only run while in the foreground.
     */
    private void schedule() { handler.removeCallbacks(tick); if (foreground) handler.postDelayed(tick, 500); }

    private void tick() {
        final MainActivity activity = host.get();
        if (!foreground || activity == null || activity.isFinishing()) return;
        if (started) {
            render();
            // Keep polling only while an automatic run is active.
            if (controller != null && controller.automatic) schedule();
            return;
        }
        final boolean connected = activity.firmwarePromptConnected(reader, generation);
        // The dialog is withdrawn while the reader is disconnected or the activity is busy. It may
        // return later when shouldOffer allows it.
        if (!connected || !activity.firmwarePromptIdle()) hideDialog();
        if (policy.shouldOffer(key, connected, !activity.firmwarePromptIdle(), foreground) && dialog == null) {
            showDialog();
        }
        // Polling continues while a key exists and either the dialog is up or the activity is
        // still busy. Example: idle, no dialog, and an ignored key stops the loop until checked()
        // or resumed() schedules it again.
        if (connected && key != null && (dialog != null || !activity.firmwarePromptIdle())) schedule();
    }

    private Button button(LinearLayout parent, String text, Runnable action) {
        final Button button = new Button(parent.getContext());
        button.setAllCaps(false); button.setText(text);
        button.setOnClickListener(view -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private void showDialog() {
        final MainActivity activity = host.get();
        // Only one dialog exists at a time, and it is only shown while the host is in the
        // foreground and not finishing.
        if (!foreground || activity == null || activity.isFinishing() || dialog != null) return;
        final ScrollView scroll = new ScrollView(activity);
        final LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, for example 40 px at density 2.0. The same value is used for
        // the padding and the progress bar height.
        final int p = (int) (20 * activity.getResources().getDisplayMetrics().density); root.setPadding(p, p, p, p);
        scroll.addView(root);
        button(root, "Close ×", this::closePrompt).setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        status = new TextView(activity); status.setTextSize(17); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, p));
        ignore = button(root, "Ignore this time", this::closePrompt);
        update = button(root, "Update now", this::startUpdate);
        retry = button(root, "Check / retry", () -> { if (controller != null) controller.retryAutomatic(); });
        dialog = new AlertDialog.Builder(activity).setView(scroll).create();
        dialog.setCancelable(false); dialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled, so Back is handled here and acts like Close on key
        // release.
        dialog.setOnKeyListener((d, code, event) -> {
            if (code != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) return false;
            closePrompt(); return true;
        });
        dialog.show(); render();
    }

    private void startUpdate() {
        final MainActivity activity = host.get();
        // Connection and idleness are rechecked at tap time. If either fails, the dialog hides and
        // polling resumes.
        if (activity == null || !activity.firmwarePromptConnected(reader, generation) || !activity.firmwarePromptIdle()) {
            hideDialog(); schedule(); return;
        }
        controller = MobyFirmwareController.get(activity);
        // A busy controller leaves the tap with no effect and the dialog unchanged.
        if (!controller.idleForAutomatic()) return;
        // The observer is attached before startAutomatic, so the first progress change is
        // rendered.
        started = true; minimized = false; controller.observe(observer);
        if (!controller.startAutomatic(info, pack, device, () -> {
            final MainActivity currentActivity = host.get();
            if (currentActivity != null) currentActivity.runOnUiThread(() -> {
                // Payments are resumed only if the activity is in the foreground. The view is
                // redrawn either way.
                if (foreground) currentActivity.resumeAfterFirmwareUpdate(); render();
            });
        })) {
            // A refused start detaches the observer and returns to the offer state.
            controller.detach(observer); started = false;
        } else policy.ignore(key);  // a started automatic run should not be offered again
        render();
    }

    private void closePrompt() {
        // Recording the key suppresses this reader and package combination for the rest of the
        // process, even after an update started.
        policy.ignore(key); key = null;
        hideDialog();
        if (!started || controller == null) return;
        // With a write in progress, closing only hides the dialog and shows the badge; the run
        // continues.
        if (controller.updating) { minimized = true; render(); return; }  // not a cancellation
        controller.detach(observer); started = false; minimized = false; removeBadge();
    }

    private void hideDialog() {
        if (dialog != null) dialog.dismiss();
        // Views are nulled so render and showDialog can use null as "no dialog".
        dialog = null; status = null; progress = null; ignore = update = retry = null;
    }

    private void removeBadge() {
        if (badge != null && badge.getParent() instanceof ViewGroup) ((ViewGroup) badge.getParent()).removeView(badge);
        badge = null;
    }

    private void render() {
        final MainActivity activity = host.get();
        if (!foreground || activity == null || activity.isFinishing()) return;
        if (started && minimized) {
            // The badge is attached to the decor view at the top centre. Tapping it removes the
            // badge and reopens the dialog.
            if (badge == null) {
                badge = new Button(activity); badge.setAllCaps(false);
                badge.setOnClickListener(view -> { minimized = false; removeBadge(); showDialog(); });
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                ((ViewGroup) activity.getWindow().getDecorView()).addView(badge, params);
            }
            badge.setText(controller.completed ? "Reader update complete · Tap to view" : "Reader update · Tap to view progress");
        }
        if (dialog == null || status == null) return;
        if (!started) {
            status.setText("Reader firmware update available\n\nReader: " + info.serial + "\nFirmware: "
                    + info.version + " → " + pack.version + "\nConfiguration: " + info.configVersion
                    + " → " + pack.configVersion + "\n\nThis reader cannot take payments during the update.");
        } else {
            status.setText(controller.message + "\n\nAllow several minutes. Keep the reader connected and powered. "
                    + "Closing after writing starts only hides progress.");
        }
        ignore.setVisibility(started ? View.GONE : View.VISIBLE);
        update.setVisibility(started ? View.GONE : View.VISIBLE);
        // Retry is shown only for an automatic run that is stopped, not writing and not completed.
        retry.setVisibility(started && controller.automatic && !controller.busy && !controller.updating && !controller.completed ? View.VISIBLE : View.GONE);
        progress.setVisibility(started && (controller.busy || controller.updating) ? View.VISIBLE : View.GONE);
        // The bar spins before start or while progress is negative. Otherwise it shows the
        // controller's value.
        progress.setIndeterminate(!started || controller.progress < 0);
        if (started && controller.progress >= 0) progress.setProgress(controller.progress);
    }
}
