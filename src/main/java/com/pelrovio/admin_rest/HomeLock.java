package com.pelrovio.admin_rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Launcher-mode home lock: a persisted pending flag, recognition of product hosts
 * (https://&lt;label&gt;.&lt;domain&gt;/) and the {@code _homelock} signal appended to landing URLs.
 */
public class HomeLock {

    /**
     * Marker written into the URL fragment by withSignal; its presence anywhere in the URL stops a
     * second append.
     */
    static final String SIGNAL_PARAM = "_homelock";
    /** Preference key of the pending flag. */
    static final String PREF_PENDING = "homelock_pending";

    static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isPending(Context context) {
        return prefs(context).getBoolean(PREF_PENDING, false);
    }

    public static void setPending(Context context, boolean pending) {
        // commit() writes synchronously, so the flag is on disk before this returns.
        prefs(context).edit().putBoolean(PREF_PENDING, pending).commit();
    }

    /**
     * Maps https://&lt;label&gt;.&lt;domain&gt;/... to https://router.&lt;domain&gt;/ when the first host
     * label is a known product label other than router. Hosts with fewer than three labels,
     * unknown labels and input without a host are returned unchanged.
     */
    public static String launcherHomeUrl(String landingUrl) {
        try {
            Uri uri = Uri.parse(landingUrl);
            String host = uri.getHost();
            if (host == null) return landingUrl;
            String[] labels = host.split("\\.");
            if (labels.length >= 3 && isProductLabel(labels[0]) && !"router".equals(labels[0])) {
                return uri.getScheme() + "://router." + host.substring(host.indexOf('.') + 1) + "/";
            }
        } catch (Exception ignored) {}
        return landingUrl;
    }

    /** First host labels of the known products. */
    static final String[] PRODUCT_LABELS = {"pos", "pos-v2", "kds", "kds-v2", "kiosk", "kiosk-v2",
            "admin", "suadmin", "order", "waitlist", "posgo", "chef", "emenu", "pos-smart",
            "cds", "callboard", "router"};

    static boolean isProductLabel(String label) {
        // Exact, case-sensitive match, so "POS" or "pos-v3" are not product labels.
        for (String l : PRODUCT_LABELS) if (l.equals(label)) return true;
        return false;
    }

    /**
     * True when url's host is a router host, or equals the router host derived from launcherUrl
     * (with or without its "router." prefix).
     */
    public static boolean isRouterUrl(String url, String launcherUrl) {
        String host = hostOf(url);
        if (host == null) return false;
        // Any host whose first label is router counts, whatever its domain.
        if (host.startsWith("router.")) return true;
        String rootHost = hostOf(launcherHomeUrl(launcherUrl));
        if (rootHost == null) return false;
        // Also matches the bare domain: with rootHost "router.example.com", the host "example.com"
        // is a router URL too.
        return host.equals(rootHost)
                || host.equals(rootHost.startsWith("router.") ? rootHost.substring(7) : rootHost);
    }

    /** True for pos / pos-v2 hosts. */
    public static boolean isPosUrl(String url) {
        String host = hostOf(url);
        if (host == null) return false;
        // Prefix match on the first label; "pos-smart." hosts do not match.
        return host.startsWith("pos.") || host.startsWith("pos-v2.");
    }

    /**
     * True when the first host label is a known product label other than pos, pos-v2 or router.
     * Unknown labels, hosts without a dot and input without a host return false.
     */
    public static boolean isKnownNonPosProduct(String url) {
        String host = hostOf(url);
        if (host == null) return false;
        int dot = host.indexOf('.');
        // A dot at index 0 would leave an empty label, and a missing dot means no label, so both
        // count as unknown.
        if (dot <= 0) return false;
        String label = host.substring(0, dot);
        if ("pos".equals(label) || "pos-v2".equals(label) || "router".equals(label)) return false;
        return isProductLabel(label);
    }

    static String hostOf(String url) {
        try {
            return Uri.parse(url).getHost();
        } catch (Exception e) {
            // Parse failures are treated like a URL without a host.
            return null;
        }
    }

    /** Appends the signal to the URL fragment unless the URL already carries it. */
    public static String withSignal(String url) {
        // Matches the name anywhere in the URL, not only in the fragment, so a query parameter
        // with the same name also stops the append.
        if (url.contains(SIGNAL_PARAM)) return url;
        // An existing fragment is extended with "&" rather than opening a second "#".
        if (url.contains("#")) return url + "&" + SIGNAL_PARAM + "=1";
        return url + "#" + SIGNAL_PARAM + "=1";
    }
}
