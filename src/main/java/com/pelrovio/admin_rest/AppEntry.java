/*
 * Maps a stored entry URL back to a catalog preset and environment, builds its summary label, and
 * chooses the URL to store after a selection is made in the dialog. recognizedEntry is the only
 * matcher. presetIndex and environmentIndex each run it again and take one half of its pair, so
 * label and selectedUrl agree for the same input. Any URL the catalog does not recognize is
 * treated as a custom entry.
 */
package com.pelrovio.admin_rest;

import java.net.URI;

/** Web-app selections and their persisted URLs. */
final class AppEntry {
    /**
     * The first Prod preset, used as the fallback when nothing has been stored yet.
     */
    static final String DEFAULT_URL = AppEntryCatalog.URLS[0];
    static final String CUSTOM_LABEL = "Custom entry (advanced)";

    static int presetIndex(String url) {
        return recognizedEntry(url)[0];
    }

    static int environmentIndex(String url) {
        return recognizedEntry(url)[1];
    }

    /**
     * Returns {preset, environment}, or {-1, -1} when the URL is null, cannot be parsed, or is not
     * a bare https host root. Only the host is compared, ignoring case, and the first match wins;
     * for example, the staging KDS URL gives {3, 1}.
     */
    private static int[] recognizedEntry(String rawUrl) {
        if (rawUrl == null) return new int[] { -1, -1 };
        try {
            URI url = new URI(rawUrl);
            // An empty query is allowed because the router presets end in "?", which parses to an
            // empty raw query rather than a null one. Any explicit port, even 443, makes the URL
            // custom.
            boolean rootPath = "".equals(url.getRawPath()) || "/".equals(url.getRawPath());
            if (!"https".equalsIgnoreCase(url.getScheme()) || url.getHost() == null
                    || url.getRawUserInfo() != null || url.getPort() != -1
                    || url.getRawFragment() != null
                    || (url.getRawQuery() != null && !url.getRawQuery().isEmpty())
                    || !rootPath) {
                return new int[] { -1, -1 };
            }
            for (int environment = 0; environment < AppEntryCatalog.ENVIRONMENT_URLS.length;
                    environment++) {
                for (int preset = 0;
                        preset < AppEntryCatalog.ENVIRONMENT_URLS[environment].length; preset++) {
                    URI known = new URI(AppEntryCatalog.ENVIRONMENT_URLS[environment][preset]);
                    if (url.getHost().equalsIgnoreCase(known.getHost())) return new int[] { preset, environment };
                }
            }
        } catch (Exception ignored) {
        }
        return new int[] { -1, -1 };
    }

    static String label(String url) {
        // For a recognized URL the label joins both names, for example "POS · Staging".
        int select = presetIndex(url);
        return select < 0 ? CUSTOM_LABEL : AppEntryCatalog.LABELS[select] + " · "
                + AppEntryCatalog.ENVIRONMENT_LABELS[environmentIndex(url)];
    }

    /**
     * Unlike recognition, this also accepts http. getPort is -1 when no port is given. Null, empty
     * or unparsable input returns false, as does any authority that leaves getHost null.
     */
    static boolean validCustomUrl(String value) {
        if (value == null || value.isEmpty()) return false;
        try {
            URI uri = new URI(value);
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && !uri.getHost().isEmpty()
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1
                    || (uri.getPort() >= 1 && uri.getPort() <= 65_535));
        } catch (Exception ignored) {
            return false;
        }
    }

    static String selectedUrl(String current, int preset, String custom) {
        // If the current URL is not recognized, the environment falls back to Prod (0).
        return selectedUrl(current, preset, Math.max(0, environmentIndex(current)), custom);
    }

    static String selectedUrl(String current, int preset, int environment, String custom) {
        // When preset < 0, custom must be non-null. Otherwise preset and environment must index
        // ENVIRONMENT_URLS. Input that exactly equals current is returned untrimmed so it still
        // compares equal.
        if (preset < 0) return custom.equals(current) ? current : custom.trim();
        // Keeping current when both indices match lets the caller skip persisting. For example, a
        // stored POS URL with an uppercase host stays as it is when POS and Prod are chosen again.
        return preset == presetIndex(current) && environment == environmentIndex(current)
                ? current : AppEntryCatalog.ENVIRONMENT_URLS[environment][preset];
    }

    private AppEntry() {
    }
}
