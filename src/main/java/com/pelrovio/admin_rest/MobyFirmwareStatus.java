/*
 * Reads and writes firmware state in the "moby_firmware" shared preferences. It stores the last
 * checked reader as JSON, rebuilds an Info from that JSON to summarise whether an update is
 * available, and blocks payments on the reader whose serial is recorded as pending.
 */
package com.pelrovio.admin_rest;

import android.content.Context;

import org.json.JSONObject;

final class MobyFirmwareStatus {
    static final String PREFS = "moby_firmware";

    static boolean paymentReady(Context context, MobyFirmwarePolicy.Info connected) {
        // With an update pending, only a known reader with a different serial may take payments.
        final String pending = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("pendingSerial", "");
        // && binds tighter than ||. Payments are allowed when nothing is pending, or when a known
        // reader whose serial differs from the pending one is connected.
        return pending.isEmpty() || connected != null && connected.known() && !pending.equals(connected.serial);
    }

    static String summary(Context context) {
        try {
            // A missing entry reads as "", which JSONObject cannot parse. That failure falls
            // through to the generic message.
            final JSONObject last = new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("lastCheck", ""));
            // Missing JSON fields become empty strings, so the rebuilt Info is simply unknown
            // rather than failing.
            final MobyFirmwarePolicy.Info reader = new MobyFirmwarePolicy.Info(last.optString("serial"),
                    last.optString("hardware"), last.optString("kind"), last.optString("version"),
                    last.optString("configVersion"));
            final MobyFirmwareFiles pack = MobyFirmwareFiles.select(context, reader);
            final boolean offered = pack != null && pack.reason(reader).isEmpty();
            return "Last checked: " + reader.serial + " · " + reader.version
                    + (offered ? " · Update available: " + pack.version : "")
                    + "\nOpen to reconnect and check this reader.";
        } catch (Exception missing) {
            return "Check reader firmware and start an update manually.";
        }
    }

    static void record(Context context, MobyFirmwarePolicy.Info reader) {
        if (reader == null) return;
        try {
            final JSONObject out = new JSONObject()
                    .put("serial", reader.serial).put("hardware", reader.hardware)
                    .put("kind", reader.kind).put("version", reader.version)
                    .put("configVersion", reader.configVersion)
                    .put("checkedAt", System.currentTimeMillis());
            // apply() writes in the background. A failure building the JSON skips the write
            // without reporting it.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("lastCheck", out.toString()).apply();
        } catch (Exception ignored) {}
    }
}
