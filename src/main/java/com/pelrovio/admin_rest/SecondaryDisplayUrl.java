package com.pelrovio.admin_rest;

import java.net.URI;

final class SecondaryDisplayUrl {
    static final String MODE_KEY = "secondary_display_mode";
    static final String SERVER_URL_KEY = "server_url";
    static final String RESTAURANT_ID_KEY = "secondary_display_restaurant_id";
    static final String KEY = "secondary_display_url"; // Custom URL value
    static final String MODE_OFF = "off";
    static final String MODE_CDS = "cds";
    static final String MODE_KIOSK_CDS = "kiosk_cds";
    static final String MODE_CUSTOM = "custom";
    private static final String LABEL_CDS = "cds";
    private static final String LABEL_KIOSK = "kiosk";

    private SecondaryDisplayUrl() {}

    /**
     * Resolves the dual-display mode. With no recognised saved mode, a non-blank Custom URL
     * selects custom; otherwise the mode is off.
     */
    static String effectiveMode(String storedMode, String customUrl) {
        // A null or whitespace-padded saved mode is trimmed before comparison; any unrecognised
        // value falls back to inference from the custom URL.
        String mode = storedMode == null ? "" : storedMode.trim();
        if (MODE_OFF.equals(mode) || MODE_CDS.equals(mode) || MODE_KIOSK_CDS.equals(mode)
                || MODE_CUSTOM.equals(mode)) return mode;
        return customUrl == null || customUrl.trim().isEmpty() ? MODE_OFF : MODE_CUSTOM;
    }

    static String resolve(String storedMode, String serverUrl, String customUrl, String restaurantId) {
        String mode = effectiveMode(storedMode, customUrl);
        // Every branch passes through normalize, so the result is either an accepted http(s) URL
        // or empty.
        if (MODE_CUSTOM.equals(mode)) return normalize(customUrl);
        if (MODE_CDS.equals(mode)) return normalize(derive(serverUrl, LABEL_CDS, null));
        if (MODE_KIOSK_CDS.equals(mode)) return normalize(derive(serverUrl, LABEL_KIOSK, restaurantId));
        return ""; // Off has no destination.
    }

    /**
     * Converts a hub base URL such as https://hub.beta.vendor.example into
     * https://cds.beta.vendor.example/ (or kiosk.* for kiosk). Credentials, IP addresses,
     * localhost and hosts with fewer than three labels are rejected.
     */
    private static String derive(String value, String label, String restaurantId) {
        if (value == null) return "";
        URI uri;
        try { uri = new URI(value.trim()); } catch (Exception ignored) { return ""; }
        String scheme = uri.getScheme();
        if ((!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))
                || uri.getUserInfo() != null) return "";
        String host = uri.getHost();
        if (host == null || host.isEmpty()) return "";
        // Beta hubs are mapped to their router host before the surface host is derived.
        if ("beta.vendor.example".equalsIgnoreCase(host)) host = "router.beta.vendor.example";
        else if ("beta.staging.vendor.example".equalsIgnoreCase(host)) host = "router.beta.staging.vendor.example";
        // A colon or bracket in the host indicates an IPv6 literal, which has no label to replace.
        if (host.indexOf(':') >= 0 || host.startsWith("[")) return ""; // IPv6
        if (host.matches("[0-9]+(\\.[0-9]+)+")) return ""; // IPv4
        // The -1 limit keeps trailing empty labels, so a host ending in a dot fails the non-empty
        // check.
        String[] labels = host.split("\\.", -1);
        // Require at least three non-empty labels; the first one is replaced by the surface label.
        if (labels.length < 3 || java.util.Arrays.stream(labels).anyMatch(String::isEmpty)
                || "localhost".equalsIgnoreCase(labels[0])) {
            return "";
        }
        String outScheme = "https".equalsIgnoreCase(scheme) ? "https" : "http";
        StringBuilder out = new StringBuilder(outScheme).append("://").append(label);
        // Only the first label is replaced; for example hub.beta.vendor.example becomes
        // cds.beta.vendor.example.
        for (int i = 1; i < labels.length; i++) out.append('.').append(labels[i]);
        // An explicit port is carried over; getPort() returns -1 when none is given.
        if (uri.getPort() > 0) out.append(':').append(uri.getPort());
        out.append('/');
        String id = restaurantId == null ? "" : restaurantId.trim();
        // A restaurant id outside the allowed characters or longer than 64 is silently omitted
        // rather than failing the whole URL.
        if (!id.isEmpty() && id.matches("[A-Za-z0-9._~-]{1,64}")) {
            out.append("?restaurant=").append(id);
        }
        return out.toString();
    }

    static String normalize(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        try {
            URI uri = new URI(trimmed);
            // The trimmed input is returned unchanged when accepted, so the presentation compares
            // against exactly this string.
            if (("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && uri.getUserInfo() == null) return trimmed;
        } catch (Exception ignored) { return ""; }
        return "";
    }

    /** Empty is allowed; otherwise 1 to 64 URL-safe characters. */
    static boolean isValidRestaurantId(String value) {
        String id = value == null ? "" : value.trim();
        return id.isEmpty() || id.matches("[A-Za-z0-9._~-]{1,64}");
    }
}
