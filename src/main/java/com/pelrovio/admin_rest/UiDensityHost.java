/*
 * Applies the stored primary density override to an Android context and reads display metrics for
 * web scaling. wrap builds a context whose configuration carries the target dpi and records the
 * system dpi and target in an Applied value; stale later checks that record against the current
 * preference. webScale turns a preference key and the display's real dpi into a scale factor.
 * Platform failures fall back to no override: "", 0 or scale 1.
 */
package com.pelrovio.admin_rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

final class UiDensityHost {
    static final String LOG_TAG = "OpenPOSDensity";

    private UiDensityHost() {}

    static String read(SharedPreferences prefs, String key) {
        if (prefs == null) return "";
        // A runtime failure, such as a non-string value under the key, reads as "".
        try {
            return UiDensity.resolve(Build.MODEL, prefs.getString(key, null));
        } catch (RuntimeException error) {
            return "";
        }
    }

    /**
     * 0 means unknown, which UiDensity treats as no override.
     */
    static int systemDpi(Display display) {
        if (display == null) return 0;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            return metrics.densityDpi;
        } catch (RuntimeException error) {
            return 0;
        }
    }

    static int[] realSize(Display display) {
        if (display == null) return new int[] {0, 0};
        try {
            Point point = new Point();
            display.getRealSize(point);
            return new int[] {point.x, point.y};
        } catch (RuntimeException error) {
            return new int[] {0, 0};
        }
    }

    /**
     * A target of 0 means context is the unchanged base.
     */
    static final class Applied {
        final Context context;
        final int systemDpi;
        final int target;

        Applied(Context context, int systemDpi, int target) {
            this.context = context;
            this.systemDpi = systemDpi;
            this.target = target;
        }
    }

    static Applied wrap(Context base) {
        try {
            Configuration configuration = base.getResources().getConfiguration();
            int systemDpi = configuration.densityDpi;
            int target = UiDensity.effective(read(
                    PreferenceManager.getDefaultSharedPreferences(base), UiDensity.PRIMARY_KEY), systemDpi);
            if (target == 0) return new Applied(base, systemDpi, 0);
            Configuration next = new Configuration(configuration);
            next.densityDpi = target;
            if (configuration.screenWidthDp > 0)
                next.screenWidthDp = configuration.screenWidthDp * systemDpi / target;
            if (configuration.screenHeightDp > 0)
                next.screenHeightDp = configuration.screenHeightDp * systemDpi / target;
            if (configuration.smallestScreenWidthDp > 0)
                next.smallestScreenWidthDp = configuration.smallestScreenWidthDp * systemDpi / target;
            return new Applied(base.createConfigurationContext(next), systemDpi, target);
        } catch (RuntimeException error) {
            Log.w(LOG_TAG, "density override skipped", error);
            // systemDpi 0 here makes stale compare 0 with 0 and report false.
            return new Applied(base, 0, 0);
        }
    }

    /**
     * True when the preference now resolves to a different target, judged against the recorded
     * system dpi rather than a fresh one.
     */
    static boolean stale(Context context, Applied applied) {
        if (applied == null) return false;
        try {
            int preferred = UiDensity.effective(read(
                    PreferenceManager.getDefaultSharedPreferences(context), UiDensity.PRIMARY_KEY),
                    applied.systemDpi);
            return preferred != applied.target;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Uses the display's real dpi, not the configuration, and logs only when a value is stored.
     */
    static float webScale(Context context, String key, Display display, String errorTag) {
        try {
            String value = read(PreferenceManager.getDefaultSharedPreferences(context), key);
            int systemDpi = systemDpi(display);
            int effective = UiDensity.effective(value, systemDpi);
            if (!value.isEmpty()) {
                Log.i(LOG_TAG, UiDensity.logLine(errorTag, value, systemDpi, effective));
            }
            return UiDensity.scale(effective, systemDpi);
        } catch (RuntimeException error) {
            return 1f;
        }
    }
}
