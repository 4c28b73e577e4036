package com.pelrovio.admin_rest;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Persisted run-mode selector: launcher, normal app or kiosk, stored under
 * {@link #KEY} in the default shared preferences. Unknown values, a null
 * context and read errors fall back to the launcher mode.
 */
public final class RunMode {
    static final String KEY = "shell_run_mode";
    static final String LAUNCHER = "0";
    static final String NORMAL_APP = "1";
    static final String KIOSK = "2";

    private RunMode() {}

    static String get(Context context) {
        if (context == null) return LAUNCHER;
        try {
            return normalize(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(KEY, LAUNCHER));
        } catch (Exception ignored) {
            return LAUNCHER;
        }
    }

    /**
     * Matching is exact with no trimming, so " 1" normalizes to the launcher mode.
     */
    static String normalize(String raw) {
        if (NORMAL_APP.equals(raw)) return NORMAL_APP;
        if (KIOSK.equals(raw)) return KIOSK;
        return LAUNCHER;
    }

    static boolean isNormalApp(Context context) {
        return NORMAL_APP.equals(get(context));
    }

    static boolean isKiosk(Context context) {
        return KIOSK.equals(get(context));
    }
}
