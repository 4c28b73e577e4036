package com.pelrovio.admin_rest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IMIN MOBY 550 reader power control: command parsing, alarm validation, the
 * {@code sendAMCommandAsyn} payloads ({@code {"Moby550Manager":{...}}}), the response check,
 * the re-attach verdict and the result JSON. Device side effects live in IminMobyPowerBridge.
 */
public final class IminMobyPower {

    public enum Cmd { ON, RESET, ALARM, STATUS }

    /** Minimum SDK level; older devices report {@code unsupported}. */
    public static final int MIN_SDK = 34;
    /**
     * How long whenBound waits for the DeviceManager to initialize before reporting not_bound.
     */
    public static final long BIND_TIMEOUT_MS = 3000;
    /** How long the reader is left powered off during a reset. */
    public static final long POWER_OFF_MS = 500;
    /** How long USB presence is polled after powering on. */
    public static final long REATTACH_TIMEOUT_MS = 8000;
    public static final long POLL_MS = 200;
    /** sendAMCommandAsyn callback deadline. */
    public static final long CALLBACK_TIMEOUT_MS = 5000;
    /**
     * Upper bound on distinct alarm times accepted by parseAlarmTimes.
     */
    public static final int MAX_ALARMS = 4;
    public static final String CAP_KEY = "moby550Power";
    public static final String JS_CALLBACK = "__moby550PowerCallback";
    public static final String PREF_ALARM = "imin_moby550_alarm";
    public static final String SERVICE_PACKAGE = "com.device.manager.server";

    /**
     * One or two hour digits and exactly two minute digits; range limits are checked after the
     * match.
     */
    private static final Pattern HHMM = Pattern.compile("^(\\d{1,2}):(\\d{2})$");

    private IminMobyPower() {}

    /** null = unknown cmd. */
    public static Cmd parseCmd(String raw) {
        if (raw == null) return null;
        // Trimmed and case-insensitive, so " ON " parses as ON.
        switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "on": return Cmd.ON;
            case "reset": return Cmd.RESET;
            case "alarm": return Cmd.ALARM;
            case "status": return Cmd.STATUS;
            default: return null;
        }
    }

    /**
     * Validates an alarm time list {@code "h:mm,h:mm"}: each entry must be H:MM (H 0–23, MM 00–59);
     * duplicates are removed and more than 4 distinct entries are rejected. Entries are
     * canonicalized to zero-padded "HH:MM" and sorted. An empty string gives an empty list;
     * null input or any invalid entry returns null.
     */
    public static List<String> parseAlarmTimes(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        List<String> out = new ArrayList<>();
        if (s.isEmpty()) return out;
        TreeSet<String> sorted = new TreeSet<>();
        // The -1 limit keeps empty trailing entries so they fail the pattern instead of being
        // dropped.
        for (String part : s.split(",", -1)) {   // keep empty trailing so "09:00," → invalid
            Matcher m = HHMM.matcher(part.trim());
            if (!m.matches()) return null;
            int h = Integer.parseInt(m.group(1)), mi = Integer.parseInt(m.group(2));
            if (h > 23 || mi > 59) return null;
            // Zero-padding makes the TreeSet order chronological and turns "9:00" and "09:00" into
            // one entry.
            sorted.add(String.format(Locale.ROOT, "%02d:%02d", h, mi));
        }
        // The limit applies after duplicates are removed, so five entries with one repeat still
        // pass.
        if (sorted.size() > MAX_ALARMS) return null;
        out.addAll(sorted);
        return out;
    }

    /** Alarm time list → the saved preference string (joined with ","; an empty list is ""). */
    public static String storeAlarm(List<String> times) {
        StringBuilder sb = new StringBuilder();
        for (String t : times) {
            if (sb.length() > 0) sb.append(',');
            sb.append(t);
        }
        return sb.toString();
    }

    /** Saved preference string → alarm time list (null or invalid → empty list). */
    public static List<String> loadAlarm(String stored) {
        // An invalid saved value falls back to an empty list instead of failing the status call.
        List<String> times = parseAlarmTimes(stored == null ? "" : stored);
        return times == null ? new ArrayList<>() : times;
    }

    /** sendAMCommandAsyn payload {"Moby550Manager":{"enable":bool}}. */
    public static String enableCommand(boolean enable) {
        try {
            return new JSONObject()
                    .put("Moby550Manager", new JSONObject().put("enable", enable))
                    .toString();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** sendAMCommandAsyn payload {"Moby550Manager":{"alarm":["HH:MM",...]}}. */
    public static String alarmCommand(List<String> times) {
        try {
            JSONArray arr = new JSONArray();
            for (String t : times) arr.put(t);
            return new JSONObject().put("Moby550Manager", new JSONObject().put("alarm", arr)).toString();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Whether the sendAMCommandAsyn callback body reports delivery: a JSON object whose
     * {@code code} is 0 or 1. null, invalid JSON or a missing code → false.
     */
    public static boolean envelopeDelivered(String resultJson) {
        if (resultJson == null) return false;
        try {
            JSONObject o = new JSONObject(resultJson);
            if (!o.has("code")) return false;
            int code = o.getInt("code");
            // Both 0 and 1 count as delivered; any other code, or a non-integer code, is not.
            return code == 0 || code == 1;
        } catch (JSONException e) { return false; }
    }

    /**
     * USB presence verdict after powering on:
     *  - REATTACHED: a reader is present and either an absence was seen or a device name is new
     *    compared with before.
     *  - STILL_SAME: only the devices present before are present, and no absence was seen.
     *  - ABSENT: no reader present.
     */
    public enum Reattach { REATTACHED, STILL_SAME, ABSENT }

    public static Reattach reattachVerdict(Collection<String> before, boolean sawAbsentEdge, Collection<String> afterOn) {
        // Checked first, so no readers now is ABSENT even if an absence was seen earlier.
        if (afterOn == null || afterOn.isEmpty()) return Reattach.ABSENT;   // nothing present now
        if (sawAbsentEdge) return Reattach.REATTACHED;   // absent→present observed
        for (String name : afterOn) {
            // A null before list treats every present device name as new.
            if (before == null || !before.contains(name)) return Reattach.REATTACHED;   // new device name
        }
        return Reattach.STILL_SAME;   // present the whole time
    }

    /**
     * The reset {@code error}: null after a re-attach; when the same reader stayed present,
     * {@code no_power_cycle} if OFF was delivered, otherwise {@code not_delivered};
     * {@code not_seen} when no reader is present.
     */
    public static String resetError(boolean offDelivered, Reattach reattach) {
        switch (reattach) {
            case REATTACHED: return null;
            case STILL_SAME: return offDelivered ? "no_power_cycle" : "not_delivered";
            // ABSENT reports not_seen regardless of whether OFF was delivered.
            default: return "not_seen";
        }
    }

    // ---- result schema ----

    /** cmd = the lowercased command or null; reader = reader state or null; error = null on success
     *  (ok = error==null); raw = the service response, or null. */
    public static String result(String cmd, String reader, String error, String raw) {
        return resultObject(cmd, reader, error, raw).toString();
    }

    /** {@code status}: the saved alarm list and the device model. */
    public static String statusResult(List<String> alarm, String model) {
        try {
            JSONObject o = resultObject("status", null, null, null);
            JSONArray a = new JSONArray();
            for (String t : alarm) a.put(t);
            o.put("alarm", a);
            o.put("model", model == null ? "" : model);
            return o.toString();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static JSONObject resultObject(String cmd, String reader, String error, String raw) {
        try {
            JSONObject o = new JSONObject();
            // Absent values are written as JSON null so every result carries the same keys.
            o.put("cmd", cmd == null ? JSONObject.NULL : cmd);
            o.put("ok", error == null);
            o.put("reader", reader == null ? JSONObject.NULL : reader);
            o.put("error", error == null ? JSONObject.NULL : error);
            o.put("raw", raw == null ? JSONObject.NULL : raw);
            return o;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** SDK level at least MIN_SDK and the vendor service installed. */
    public static boolean isSupported(int sdkInt, boolean serviceInstalled) {
        return sdkInt >= MIN_SDK && serviceInstalled;
    }
}
