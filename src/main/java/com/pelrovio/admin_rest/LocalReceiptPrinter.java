package com.pelrovio.admin_rest;

import android.app.Activity;
import android.preference.PreferenceManager;

/**
 * Selects the local receipt backend from the {@code sunmi_printer_enabled} preference. Only the
 * selected backend is created; all calls go to it.
 */
final class LocalReceiptPrinter {

    static final String SUNMI_KEY = "sunmi_printer_enabled";

    private final SunmiReceiptPrinter sunmi;
    private final UsbReceiptPrinter usb;

    /**
     * The preference is read once; changing it takes effect only on a new instance.
     */
    LocalReceiptPrinter(Activity activity) {
        boolean sunmi = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(SUNMI_KEY, false);
        this.sunmi = sunmi ? new SunmiReceiptPrinter(activity) : null;
        // Exactly one of sunmi and usb is non-null, which the methods below rely on.
        this.usb = sunmi ? null : new UsbReceiptPrinter(activity);
    }

    boolean usesSunmi() {
        return sunmi != null;
    }

    /** Connects the selected backend only. */
    void connectToPrinter() {
        if (sunmi != null) sunmi.connect();
        else usb.connectToPrinter();
    }

    void print(byte[] data, UsbReceiptPrinter.Callback callback) {
        if (sunmi != null) sunmi.print(data, callback);
        else usb.print(data, callback);
    }

    String lastError() {
        // The USB backend has no error detail here, so a fixed message is returned.
        return sunmi != null ? sunmi.lastError() : "USB print failed. Check printer, paper and USB permission.";
    }

    void release() {
        if (sunmi != null) sunmi.release();
        else usb.release();
    }
}
