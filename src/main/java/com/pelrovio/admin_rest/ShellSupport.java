package com.pelrovio.admin_rest;

import android.net.Uri;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Locale;

/** Rules of native remote assistance: trusted pages, registration and session checks, deadlines. */
final class ShellSupport {
    /** The only support server the native controller may register with. */
    static final String API_BASE = "https://support.shellhost.example";
    /** Without a server expiry a one-shot registration lasts at most this long. */
    static final long MAX_ONE_SHOT_MS = 30 * 60_000L;

    private ShellSupport() {}

    /** Host of an https origin base (https://host, no port, path or user), or null. */
    private static String baseHost(String apiBase) {
        if (apiBase == null) return null;
        try {
            Uri uri = Uri.parse(apiBase);
            String host = uri.getHost();
            // Any port, even an explicit :443, or any user info makes the base unusable, so every
            // trust check below then fails.
            if (!"https".equals(uri.getScheme()) || host == null || uri.getPort() != -1
                    || uri.getUserInfo() != null || !RemoteAssist.isSafeHostLiteral(host)) return null;
            String path = uri.getPath();
            if (path != null && !path.isEmpty() && !"/".equals(path)) return null;
            return host;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True for https pages on the base host itself or on &lt;product label&gt;.&lt;base host&gt;, on
     * the default port and without user info.
     */
    static boolean trustedPrivacyPage(String url, String apiBase) {
        String anchor = baseHost(apiBase);
        if (anchor == null || url == null) return false;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) || host == null || uri.getPort() != -1
                    || uri.getUserInfo() != null) return false;
            host = host.toLowerCase(Locale.US);
            if (host.equals(anchor)) return true;
            // Exactly one label may stand before the base host: for x.y.<base> the text after the
            // first dot is y.<base>, which fails the equality check.
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot + 1).equals(anchor)
                    && HomeLock.isProductLabel(host.substring(0, dot));
        } catch (Exception e) {
            return false;
        }
    }

    static boolean trustedPage(String url, String apiBase) {
        return trustedPrivacyPage(url, apiBase);
    }

    /** The page-side form of trustedPrivacyPage: a JS boolean over location.origin. */
    static String privacyOriginExpression(String apiBase) {
        String anchor = baseHost(apiBase);
        // An unusable base gives a literal false, so the page-side check fails the same way as
        // trustedPrivacyPage.
        if (anchor == null) return "false";
        // quote() makes each origin a single JSON string literal, which is also a valid JS string,
        // so the host text stays inside the literal.
        StringBuilder expression = new StringBuilder("location.origin===")
                .append(JSONObject.quote("https://" + anchor));
        for (String label : HomeLock.PRODUCT_LABELS) {
            expression.append("||location.origin===").append(JSONObject.quote("https://" + label + "." + anchor));
        }
        return expression.toString();
    }

    static boolean supportsCommand(String kind) {
        return kind != null && RemoteAssist.KINDS.contains(kind);
    }

    /** The page answered {"trusted":true} (as a JSON string, the way evaluateJavascript returns it). */
    static boolean pageProbeSafe(String v) {
        try {
            // evaluateJavascript hands back JSON, so the page's JSON text comes back quoted once
            // more and is parsed twice. A bare object result is not a String and yields false.
            Object value = new JSONTokener(v).nextValue();
            if (!(value instanceof String)) return false;
            Object trusted = new JSONObject((String) value).opt("trusted");
            // Only a real boolean true counts; "true" as a string or 1 yields false.
            return Boolean.TRUE.equals(trusted);
        } catch (Exception e) {
            return false;
        }
    }

    /** Null when replacing the focused field's text is allowed, else the error code. */
    static String textReplacementError(boolean nativeEnabled, boolean sensitive, boolean hasWebView,
                                       boolean isEditText, boolean hasFocus, boolean enabled) {
        // The checks run in this order, so a sensitive field is reported as forbidden even where
        // it would also be unsupported.
        if (!nativeEnabled || sensitive) return RemoteAssist.ERR_FORBIDDEN;
        // Page fields are typed key by key; only native fields are replaced whole.
        if (hasWebView || !isEditText) return RemoteAssist.ERR_UNSUPPORTED;
        if (!hasFocus || !enabled) return RemoteAssist.ERR_SCREEN_CHANGED;
        return null;
    }

    static boolean allowedApiBase(String b) {
        return API_BASE.equals(b);
    }

    /**
     * A registration needs a support token, a support code and the same mode; a one-shot
     * registration also needs an expiry still ahead.
     */
    static boolean validRegistration(JSONObject r, long now, boolean continuous) {
        if (r == null) return false;
        // matches() tests the whole string: "rm_support_" followed by exactly 64 lowercase hex
        // digits.
        if (!r.optString("support_token").matches("rm_support_[0-9a-f]{64}")) return false;
        if (!r.optString("support_code").matches("[A-Za-z0-9]{4,16}")) return false;
        // A missing expires_at reads as 0, so a one-shot registration without it is rejected. A
        // continuous one ignores the field.
        return continuous || r.optLong("expires_at") > now;
    }

    /** The server must not switch the mode: "continuous", when given, equals ours; "mode", when given, is native. */
    static boolean validNativeMode(JSONObject r, long now, boolean continuous) {
        if (r == null) return false;
        // Absent keys pass; only a present value that disagrees fails.
        if (r.has("continuous") && r.optBoolean("continuous") != continuous) return false;
        return !r.has("mode") || "native".equals(r.optString("mode"));
    }

    /** An active session with a safe id; a one-shot session also needs an expiry still ahead. */
    static boolean validSession(JSONObject s, long now, boolean continuous) {
        if (s == null || !s.optBoolean("active")) return false;
        if (!s.optString("id").matches("[A-Za-z0-9_-]{1,64}")) return false;
        return continuous || s.optLong("expires_at") > now;
    }

    /**
     * Maps a wall-clock expiry onto elapsedRealtime. The remaining time is never negative and never
     * more than MAX_ONE_SHOT_MS from the start, so a wrong wall clock cannot extend it.
     */
    static long deadline(long startedElapsed, long nowElapsed, long nowWall, long expiresAtWall) {
        // Example: started at 1,000 ms, now at 601,000 ms, and the server reports 25 min left.
        // min(1,000 + 1,800,000, 601,000 + 1,500,000) gives 1,801,000. A past expiry gives
        // remaining 0, so the deadline is now.
        long remaining = Math.max(0L, expiresAtWall - nowWall);
        return Math.min(startedElapsed + MAX_ONE_SHOT_MS, nowElapsed + remaining);
    }

    /** Input commands carrying an expiry in the past are not run. */
    static boolean expiredInput(JSONObject cmd) {
        if (cmd == null || !cmd.optString("kind").startsWith("input.")) return false;
        long expires = cmd.optLong("expires_at", 0L);
        // No expiry, or 0, means no limit. An expiry equal to the current time already counts as
        // expired.
        return expires > 0 && expires <= System.currentTimeMillis();
    }

    /** "12345678" reads as "1234 5678"; other characters are dropped. */
    static String displayCode(String code) {
        if (code == null) return "";
        // Example: "ab-12 cd34x" becomes "AB12CD34X", which reads as "AB12 CD34 X".
        String clean = code.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < clean.length(); i++) {
            if (i > 0 && i % 4 == 0) out.append(' ');
            out.append(clean.charAt(i));
        }
        return out.toString();
    }

    /** Which stream frames may go out: only those of the current generation while streaming. */
    static final class FrameGate {
        private int gen = RemoteAssist.GEN_NONE;
        private boolean streaming;

        synchronized void learn(int gen, boolean streaming) {
            this.gen = gen;
            this.streaming = streaming;
        }

        synchronized boolean allows(int gen) {
            // GEN_NONE never passes, even after being learned.
            return streaming && gen != RemoteAssist.GEN_NONE && gen == this.gen;
        }

        /** True once when a stream of the current generation stops by itself. */
        synchronized boolean stopCurrent(int gen) {
            // Only the first call for the current generation returns true; later calls find
            // streaming already false.
            if (!streaming || gen != this.gen) return false;
            streaming = false;
            return true;
        }
    }
}
