package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

/**
 * The SDK's logging to logcat. Production mode is off, so device log capture is started after an
 * open.
 */
public class LogUtils {
    private static final String TAG = "RoamReaderUnifiedAPI";

    private static boolean productionMode = false;

    public static boolean isProductionMode() {
        return productionMode;
    }

    public static void setProductionMode(boolean enabled) {
        productionMode = enabled;
    }

    public static void write(String tag, String message) {
        Log.d(TAG, tag + ": " + message);
    }

    public static void write(String tag, Throwable throwable) {
        Log.d(TAG, tag + ": " + throwable, throwable);
    }

    public static void writeError(String tag, String message) {
        Log.e(TAG, tag + ": " + message);
    }

    public static void writeInfo(String tag, String message) {
        Log.i(TAG, tag + ": " + message);
    }
}
