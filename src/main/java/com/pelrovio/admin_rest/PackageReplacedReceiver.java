/*
 * After the app's own package is replaced, launches StartupActivity in a new task and clears any
 * activities above an existing instance of it. A failure to start is logged and swallowed, so the
 * receiver never throws.
 */
package com.pelrovio.admin_rest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 收听 MY_PACKAGE_REPLACED 广播，包更新完成后主动拉起 StartupActivity。
 */
public class PackageReplacedReceiver extends BroadcastReceiver {
    private static final String TAG = "shellUpdate";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            try {
                Intent startup = new Intent(context, StartupActivity.class);
                // NEW_TASK is required because the receiver's context is not an activity.
                startup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(startup);
                Log.i(TAG, "MY_PACKAGE_REPLACED → 尝试拉起 StartupActivity");
            } catch (Throwable t) {
                Log.w(TAG, "MY_PACKAGE_REPLACED 后拉起壳失败(多半是后台 Activity 启动限制)", t);
            }
        }
    }
}
