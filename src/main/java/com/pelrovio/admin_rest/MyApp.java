package com.pelrovio.admin_rest;

import android.app.Application;
import android.os.Build;

import com.stripe.stripeterminal.TerminalApplicationDelegate;

public class MyApp extends Application {

    private TerminalApplicationDelegate observer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The Terminal delegate is set up only in the main process, so the ":maintenance" process
        // returns before touching it.
        if (maintenanceProcess()) return;
        // Initialize the Terminal SDK delegate to observe Activity lifecycle events
        TerminalApplicationDelegate.onCreate(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (maintenanceProcess()) return;
        TerminalApplicationDelegate.onTrimMemory(this, level);
    }

    // Keep Terminal SDK delegate calls out of the ":maintenance" helper process.
    private boolean maintenanceProcess() {
        // Application.getProcessName exists only from API 28, so older devices always count as the
        // main process.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && (getPackageName() + ":maintenance").equals(Application.getProcessName());
    }
}
