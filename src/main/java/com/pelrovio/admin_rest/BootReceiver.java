package com.pelrovio.admin_rest;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

/**
 * After boot, starts the startup activity on devices below SDK 29 when the app is not in
 * normal-app mode, is not the default home and has no live task.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // QUICKBOOT_POWERON is accepted alongside the standard boot action.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !"android.intent.action.QUICKBOOT_POWERON".equals(action)) return;
        if (RunMode.isNormalApp(context)) return;
        // On SDK 29 and above, the receiver does nothing past this point.
        if (Build.VERSION.SDK_INT >= 29) return;
        if (isDefaultHome(context)) return;        // the home launch starts the app instead
        if (hasLiveTask(context)) return;          // already running
        Intent launch = new Intent(context, StartupActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Failure to start the activity is ignored, so boot handling never throws.
            context.startActivity(launch);
        } catch (Exception ignored) {
        }
    }

    /** True when this app has a task with at least one activity; false on any error. */
    static boolean hasLiveTask(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return false;
            // Only this app's own tasks are listed. A task with zero activities does not count as
            // live.
            for (ActivityManager.AppTask task : manager.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info != null && info.numActivities > 0) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    static boolean isDefaultHome(Context context) {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME);
            // MATCH_DEFAULT_ONLY returns the chooser instead of this app when no default home is
            // set, so this returns false in that case.
            ResolveInfo resolved = context.getPackageManager()
                    .resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
            return resolved != null && resolved.activityInfo != null
                    && context.getPackageName().equals(resolved.activityInfo.packageName);
        } catch (Exception ignored) {
            return false;
        }
    }
}
