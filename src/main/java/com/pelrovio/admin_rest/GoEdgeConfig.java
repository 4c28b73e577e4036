package com.pelrovio.admin_rest;

import android.net.Uri;

import org.json.JSONObject;

import java.security.SecureRandom;

/** The embedded edge host's private configuration (config.json). */
final class GoEdgeConfig {
    final JSONObject json;

    GoEdgeConfig(JSONObject json) {
        this.json = json;
    }

    boolean enabled() {
        // A missing key reads as off.
        return json.optBoolean("enabled", false);
    }

    boolean lanEnabled() {
        return json.optBoolean("lan_enabled", false);
    }

    /**
     * The environment's cloud for an entry URL: https://&lt;label&gt;.&lt;domain&gt;/... gives
     * https://&lt;domain&gt;. Any other entry has no environment and gives "".
     */
    static String cloudFor(String serverUrl) {
        try {
            Uri uri = Uri.parse(serverUrl == null ? "" : serverUrl.trim());
            String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) || host == null) return "";
            String[] labels = host.split("\\.");
            if (labels.length < 3 || !HomeLock.isProductLabel(labels[0])) return "";
            return "https://" + host.substring(host.indexOf('.') + 1);
        } catch (Exception e) {
            return "";
        }
    }

    /** 32 random bytes as 64 lowercase hex characters. */
    static String randomSecret() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder(64);
        // Two hex digits per byte, high nibble first; the masks keep negative bytes in range, so
        // -1 gives "ff".
        for (byte b : bytes) out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return out.toString();
    }
}
