/*
 * A foreground service that watches the default network and the wireless-debugging setting, then
 * re-enables the setting on the stored Wi-Fi access point after a disconnection. Every event posts
 * to the main-thread handler, and each event is debounced into one delayed evaluation. That
 * evaluation feeds the availability, Wi-Fi and setting checks to the policy and acts on its
 * decision. Pending state and attempt counts are mirrored into preferences so a restart resumes
 * them.
 */
package com.pelrovio.admin_rest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

public final class WirelessDebugService extends Service {
    static final String STOP = "stop";
    /**
     * The network callback and the content observer both post to this main-looper handler, so the
     * policy is only touched on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks in schedule cancel an evaluation that is
     * already queued.
     */
    private final Runnable check = this::evaluate;
    private ConnectivityManager connectivity;
    private WirelessDebugPolicy policy;
    private boolean registered;
    private boolean observing;

    private final ConnectivityManager.NetworkCallback network = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network n) { handler.post(() -> schedule(3000)); }
        // A lost network marks recovery pending both in the policy and in preferences, so a
        // restarted service or a boot still knows to recover.
        @Override public void onLost(Network n) {
            handler.post(() -> {
                // The policy is null before the first start and after onDestroy, so late callbacks
                // do nothing.
                if (policy == null) return;
                policy.disconnected();
                WirelessDebugConfig.prefs(WirelessDebugService.this).edit()
                        .putBoolean("pending", true).commit();
                schedule(3000);
            });
        }
        @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities capabilities) {
            handler.post(() -> schedule(3000));
        }
    };

    private final ContentObserver observer = new ContentObserver(handler) {
        // Any change to the wireless-debugging setting triggers a re-evaluation after 3 s.
        @Override public void onChange(boolean selfChange) { schedule(3000); }
    };

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The Stop action from the notification arrives here and pauses recovery instead of
        // starting it.
        if (intent != null && STOP.equals(intent.getAction())) {
            pause("Stopped by operator / 维护人员已停止自动恢复");
            return START_NOT_STICKY;
        }
        if (!WirelessDebugConfig.enabled(this)) { stopSelf(); return START_NOT_STICKY; }
        try {
            String unavailable = WirelessDebugConfig.unavailable(this);
            if (unavailable != null) { pause(unavailable); return START_NOT_STICKY; }
            NotificationManager manager = getSystemService(NotificationManager.class);
            // The channel must exist before startForeground because the notification names it; the
            // same id is the one the availability check inspects.
            NotificationChannel channel = new NotificationChannel("wireless_debug",
                    "Wireless debugging maintenance", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            PendingIntent openApp = PendingIntent.getActivity(this, 0,
                    new Intent(this, StartupActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Request codes 0 and 1 keep the two PendingIntents distinct.
            PendingIntent stop = PendingIntent.getService(this, 1,
                    new Intent(this, WirelessDebugService.class).setAction(STOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, "wireless_debug")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Wireless debugging recovery / 无线调试自动恢复")
                    .setContentText("Enabled for your selected Wi-Fi AP / 仅限指定接入点")
                    .setContentIntent(openApp).setOngoing(true)
                    .addAction(0, "Stop / 停止", stop).build();
            startForeground(7103, notification);
            // Initialisation runs only once per service instance, so repeated start commands keep
            // the in-memory attempt count. The policy is seeded from the persisted pending flag
            // and attempts.
            if (policy == null) {
                policy = new WirelessDebugPolicy(WirelessDebugConfig.prefs(this).getBoolean("pending", false),
                        WirelessDebugConfig.prefs(this).getInt("attempts", 0));
                connectivity = getSystemService(ConnectivityManager.class);
                connectivity.registerDefaultNetworkCallback(network); registered = true;
                getContentResolver().registerContentObserver(
                        Settings.Global.getUriFor(WirelessDebugConfig.SETTING), false, observer);
                observing = true;
            }
            schedule(3000); return START_STICKY;
        } catch (RuntimeException blocked) {
            pause("Unable to start recovery / 系统不允许启动维护服务");
            return START_NOT_STICKY;
        }
    }

    private void schedule(long delay) {
        // Each event replaces the queued check; for example, three events within 3 s produce one
        // evaluation 3 s after the last event.
        handler.removeCallbacks(check); handler.postDelayed(check, delay);
    }
    private void status(String value) {
        WirelessDebugConfig.prefs(this).edit().putString("status", value).apply();
    }

    private void evaluate() {
        if (policy == null) return;
        if (!WirelessDebugConfig.enabled(this)) { stopSelf(); return; }
        try {
            String unavailable = WirelessDebugConfig.unavailable(this);
            WirelessDebugPolicy.Decision action = policy.evaluate(unavailable == null,
                    WirelessDebugConfig.trusted(this), WirelessDebugConfig.debuggingOn(this));
            switch (action) {
                case WAIT:
                    status("Waiting for selected Wi-Fi AP / 等待指定 Wi-Fi 接入点");
                    return;
                case IDLE:
                    // Debugging is on, so the stored pending flag and attempt count are cleared to
                    // match the policy's reset.
                    WirelessDebugConfig.prefs(this).edit().putBoolean("pending", false)
                            .putInt("attempts", 0).apply();
                    status("System switch is on; ADB connection not verified / 系统开关已开，未验证 ADB 连接");
                    return;
                case PAUSE:
                    // A null reason here means debugging was off while nothing was pending, so the
                    // policy paused.
                    pause(unavailable == null ? "System switch turned off; recovery paused / 系统调试已关闭，自动恢复已暂停" : unavailable);
                    return;
                case EXHAUSTED:
                    pause("Recovery failed after 3 attempts; check Android settings / 恢复失败，请检查系统设置后重新启用");
                    return;
                case WRITE:
                    // The attempt count is committed before the write, so a restart after the
                    // write still counts it toward the limit of three.
                    if (!WirelessDebugConfig.prefs(this).edit()
                            .putInt("attempts", policy.attempts()).commit()) {
                        pause("Unable to save recovery state / 无法保存维护状态");
                        return;
                    }
                    // Availability and the access point are checked again right before writing; if
                    // either fails, the check is simply retried after 3 s.
                    if (WirelessDebugConfig.unavailable(this) != null
                            || !WirelessDebugConfig.trusted(this)) { schedule(3000); return; }
                    boolean accepted = Settings.Global.putInt(getContentResolver(),
                            WirelessDebugConfig.SETTING, 1);
                    status(accepted ? "Requested recovery; waiting for Android / 已请求恢复，等待系统确认"
                            : "Android rejected request; retry pending / 系统拒绝请求，等待重试");
                    // The first attempt is rechecked after 5 s and later ones after 15 s; a check
                    // after the third attempt that still finds debugging off gives EXHAUSTED.
                    schedule(policy.attempts() == 1 ? 5000 : 15000);
                    return;
            }
        } catch (RuntimeException failed) {
            pause("Recovery permission or system operation failed / 权限或系统操作失败，自动恢复已暂停");
        }
    }

    private void pause(String message) {
        // This persists the disabled state and turns off the boot receiver before the notification
        // is removed and the service stops.
        WirelessDebugConfig.pause(this, message);
        stopForeground(true); stopSelf();
    }

    @Override public void onDestroy() {
        // The flags are set only after a successful initialisation, so a service that paused early
        // never unregisters something it did not register.
        if (registered) connectivity.unregisterNetworkCallback(network);
        if (observing) getContentResolver().unregisterContentObserver(observer);
        // This drops any queued check or posted lambda, and the null policy makes any lambda
        // already running return early.
        handler.removeCallbacksAndMessages(null); policy = null; super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
