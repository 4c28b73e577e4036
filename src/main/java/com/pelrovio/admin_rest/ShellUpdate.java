package com.pelrovio.admin_rest;

import android.net.Uri;

/** Where the shell's update downloads live for a configured entry URL. */
final class ShellUpdate {
    private ShellUpdate() {}

    /**
     * A product host (https://&lt;label&gt;.&lt;domain&gt;/...) downloads from https://downloads.&lt;domain&gt;;
     * another http(s) entry serves its own downloads from its origin. Null when no base can be derived.
     */
    static String downloadsBaseUrl(String configuredUrl) {
        if (configuredUrl == null) return null;
        try {
            // Surrounding whitespace in the configured URL is ignored.
            Uri uri = Uri.parse(configuredUrl.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (host == null || host.isEmpty() || uri.getUserInfo() != null) return null;
            if (!"https".equals(scheme) && !"http".equals(scheme)) return null;
            String[] labels = host.split("\\.");
            if ("https".equals(scheme) && labels.length >= 3 && HomeLock.isProductLabel(labels[0])) {
                return "https://downloads." + host.substring(host.indexOf('.') + 1);
            }
            // Path and query are dropped. The port is kept only when one is given explicitly.
            return scheme + "://" + host + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        } catch (Exception e) {
            return null;
        }
    }
}
