/*
 * Keeps a firmware update alive as a foreground service with an ongoing notification. It holds a
 * partial wake lock for up to 30 minutes and tells the controller once it is in the foreground.
 * The lock is released when the service is destroyed.
 */
package com.pelrovio.admin_rest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/** Foreground service holding a wake lock while the reader firmware update runs. */
public class MobyFirmwareService extends Service {
    private PowerManager.WakeLock wake;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist from API 26, which is the same condition used when choosing
        // the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("reader_firmware", "Reader firmware update",
                            NotificationManager.IMPORTANCE_LOW));
        }
        // The tap target is MainActivity for automatic runs and MobyFirmwareActivity otherwise.
        // SINGLE_TOP reuses an instance already on top.
        final PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this,
                MobyFirmwareController.get(this).automatic ? MainActivity.class : MobyFirmwareActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, "reader_firmware") : new Notification.Builder(this);
        startForeground(5500, builder.setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("Updating reader firmware")
                .setContentText("Keep the reader powered. Tap to view progress.")
                .setOngoing(true).setContentIntent(open).build());
        // Repeated start commands reuse the first lock. The 30-minute timeout releases it even if
        // the service is never destroyed.
        if (wake == null) {
            wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "openpos:reader-update");
            wake.acquire(30 * 60 * 1000L);
        }
        // Called after startForeground, so the controller is told only once the service is in the
        // foreground.
        MobyFirmwareController.get(this).foregroundReady();
        // If the process is killed, the service is not recreated.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // isHeld guards against the timeout having already released the lock.
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
        super.onDestroy();
    }
}
