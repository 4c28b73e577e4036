/*
 * Restarts the wireless-debugging recovery service after boot or after this app is updated, but
 * only while recovery is enabled and every requirement holds; otherwise recovery is paused with a
 * reason.
 */
package com.pelrovio.admin_rest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WirelessDebugBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        if (!WirelessDebugConfig.enabled(context)) return;
        try {
            String unavailable = WirelessDebugConfig.unavailable(context);
            if (unavailable != null) {
                WirelessDebugConfig.pause(context, unavailable);
                return;
            }
            // Only a boot sets the stored pending flag, so the policy will write the setting;
            // after an app update the stored flag is left as it was.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                WirelessDebugConfig.prefs(context).edit().putBoolean("pending", true).commit();
            }
            context.startForegroundService(new Intent(context, WirelessDebugService.class));
        } catch (RuntimeException ignored) {
            // startForegroundService can throw when the system refuses the start, and recovery is
            // then paused.
            WirelessDebugConfig.pause(context, "System blocked restart / 系统阻止维护服务重启，请手动启用");
        }
    }
}
