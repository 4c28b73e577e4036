package com.pelrovio.admin_rest;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure helpers for Remote Assist mode (the "support shell"): nonce auth, the
 * command channel, input gestures, frame scaling, log/pref redaction and the
 * startup auto-enter decision.
 *
 * <p>Public methods are total: malformed input yields a fallback value, never a throw.
 */
public final class RemoteAssist {

    // --- Protocol constants shared with the WebView bridge ---

    /** Capability key for Remote Assist. */
    public static final String CAP_KEY = "remoteAssist";
    /** Capability key for the per-session nonce. */
    public static final String CAP_NONCE_KEY = "remoteAssistNonce";

    /** The single JS interface object name. */
    public static final String JS_NAME = "OpenPOSRemoteAssist";
    /** Name of the JS function that receives command results. */
    public static final String JS_CALLBACK = "__remoteAssistResult";
    /** Name of the JS flag marking sensitive page state. */
    public static final String JS_SENSITIVE_FLAG = "__remoteAssistSensitive";

    /** Intent extra marking a launch that came from Remote Assist. */
    public static final String EXTRA_FROM_REMOTE_ASSIST = "remote_assist_opened";

    /** Intent extra requesting auto-enter into the shell. */
    public static final String EXTRA_AUTO_ENTER = "remote_assist_auto_enter";

    // --- Command kinds (device-side) ---
    public static final String KIND_SCREEN_CAPTURE    = "screen.capture";
    public static final String KIND_SCREEN_STREAM     = "screen.stream";
    public static final String KIND_SCREEN_LIST       = "screen.list";
    public static final String KIND_SCREEN_SELECT     = "screen.select";
    public static final String KIND_INPUT_TAP         = "input.tap";
    public static final String KIND_INPUT_SWIPE       = "input.swipe";
    public static final String KIND_INPUT_TEXT        = "input.text";
    public static final String KIND_LOGCAT_DUMP       = "logcat.dump";
    public static final String KIND_PREFS_DUMP        = "prefs.dump";
    public static final String KIND_APP_RESTART       = "app.restart";
    public static final String KIND_SHELL_UPDATE_CHECK = "shell.update.check";
    public static final String KIND_SETTINGS_OPEN     = "settings.open";
    public static final String KIND_APP_HOME          = "app.home";
    public static final String KIND_DEVICE_INFO       = "device.info";
    public static final String KIND_APPS_LIST         = "apps.list";
    public static final String KIND_SESSION_STATE     = "session.state";

    /**
     * A LinkedHashSet keeps declaration order when the set is iterated.
     */
    public static final Set<String> KINDS = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList(
                    KIND_SCREEN_CAPTURE, KIND_SCREEN_STREAM, KIND_SCREEN_LIST,
                    KIND_SCREEN_SELECT, KIND_INPUT_TAP, KIND_INPUT_SWIPE,
                    KIND_INPUT_TEXT, KIND_LOGCAT_DUMP, KIND_PREFS_DUMP, KIND_APP_RESTART,
                    KIND_SHELL_UPDATE_CHECK, KIND_SETTINGS_OPEN, KIND_APP_HOME,
                    KIND_DEVICE_INFO, KIND_APPS_LIST, KIND_SESSION_STATE)));

    // --- Bounds / encoder constants ---
    public static final int    MAX_CMD_JSON_CHARS = 8192;
    public static final int    INPUT_TEXT_MAX     = 200;
    /** Maximum length of a command id. */
    public static final int    ID_MAX             = 32;
    public static final int    RESULT_TEXT_MAX    = 60 * 1024;
    public static final int    LOGCAT_TAIL_LINES  = 2000;
    public static final int    FRAME_JPEG_QUALITY = 75;
    public static final int    FRAME_LONG_EDGE_MAX = 1080;
    /** Max path segments shown by {@link #pathShapeForLog}; the rest collapse to "/..". */
    public static final int    PATH_SHAPE_MAX_SEGMENTS = 6;
    /** How long the renderer may stay unresponsive before an armed watchdog terminates it. */
    public static final long   RENDERER_UNRESPONSIVE_TERMINATE_MS = 15000L;
    /**
     * Safety bound on the watchdog ARM itself: arming auto-expires after this window,
     * so an arming without a matching {@code setSessionActive(false)} cannot leave the
     * watchdog live indefinitely.
     */
    public static final long   WATCHDOG_ARM_MAX_MS = 2L * 60L * 60_000L;
    public static final long   STREAM_PERIOD_MS   = 1000L;
    public static final long   STREAM_MAX_MS      = 5 * 60_000L;
    public static final long   SWIPE_MS_MIN       = 50L;
    public static final long   SWIPE_MS_MAX       = 5000L;
    public static final long   SWIPE_MS_DEFAULT   = 300L;
    public static final int    SWIPE_STEPS        = 12;
    public static final int    FRAME_MAX_BYTES    = 192 * 1024;

    /** Result statuses. */
    public static final String STATUS_OK      = "ok";
    public static final String STATUS_ERROR   = "error";
    public static final String STATUS_PENDING = "pending";

    private static final String MASK = "***";

    /** Sentinel meaning "no generation"; envelopes omit the gen field for it. */
    public static final int    GEN_NONE = -1;

    // ---------------------------------------------------------------------
    // Auto-enter / nonce
    // ---------------------------------------------------------------------

    /** Whether startup should relaunch into the Remote Assist shell. */
    public static boolean shouldAutoEnterOnStartup(boolean remoteAssistEnabled,
                                                   String runModeRaw,
                                                   boolean alreadyFromRemoteAssist) {
        if (!remoteAssistEnabled) return false;
        // A launch already marked as coming from Remote Assist never auto-enters, so the relaunch
        // does not repeat.
        if (alreadyFromRemoteAssist) return false;
        String mode = RunMode.normalize(runModeRaw);
        // Run modes "0", "1" and "2" auto-enter.
        return "0".equals(mode)
                || "1".equals(mode)
                || "2".equals(mode);
    }

    /** Fresh 128-bit hex capability nonce. */
    public static String newNonce() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        char[] out = new char[32];
        for (int i = 0; i < 16; i++) {
            // Bytes are signed; the mask maps for example -89 to 167 (0xa7), giving the digits
            // "a7".
            int v = b[i] & 0xff;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0xf];
        }
        return new String(out);
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Constant-time string equality for the auth nonce. Null, empty or
     * different-length inputs return false early; equal-length inputs are compared
     * over every character.
     */
    public static boolean constantTimeEquals(String a, String b) {
        // Empty strings are refused so that an unset nonce on both sides never counts as a match.
        if (a == null || b == null || a.length() == 0 || b.length() == 0) return false;
        // The nonce has a fixed length, so a length mismatch can only mean "not the nonce".
        if (a.length() != b.length()) return false;
        int diff = 0;
        // XOR accumulation compares every character without an early exit, so timing does not
        // reveal where the first difference lies.
        for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
        return diff == 0;
    }

    // ---------------------------------------------------------------------
    // Live-origin host match. Rule: exact host OR a subdomain, and nothing else —
    // a suffix match WITHOUT the leading dot would admit look-alike hosts that merely
    // end with the anchor text.
    // ---------------------------------------------------------------------

    /** {@code host === anchor || host.endsWith("." + anchor)}. Null/empty → false. */
    public static boolean hostMatchesAnchor(String host, String anchor) {
        if (host == null || anchor == null || host.isEmpty() || anchor.isEmpty()) return false;
        // The leading dot is required: "shop.example.com" matches "example.com", but
        // "badexample.com" does not.
        return host.equals(anchor) || host.endsWith("." + anchor);
    }

    /**
     * Returns false for null, empty, over-length (more than 253 chars), or any character
     * outside a–z0–9.- so the anchor can be embedded in a JS string literal without any
     * escaping concern.
     */
    public static boolean isSafeHostLiteral(String anchor) {
        // 253 is the maximum length of a DNS host name. Uppercase letters are rejected, so anchors
        // must already be lowercase.
        if (anchor == null || anchor.isEmpty() || anchor.length() > 253) return false;
        for (int i = 0; i < anchor.length(); i++) {
            char c = anchor.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '-';
            if (!ok) return false;
        }
        return true;
    }

    /**
     * The plain capability call ({@code __shellCaps('<state>')}). Used when there is
     * no usable anchor.
     */
    public static String capsCall(String state) {
        return "try{__shellCaps('" + state + "')}catch(e){}";
    }

    /**
     * Builds the capability call that picks {@code matched} when the current page host
     * is the anchor or one of its subdomains, and {@code otherwise} elsewhere. An anchor
     * that fails {@link #isSafeHostLiteral} short-circuits to {@link #capsCall} with
     * {@code otherwise}, without emitting the comparator. The script is wrapped in
     * try/catch so it never throws into the page.
     *
     * @param anchor        host to compare against (see {@link #isSafeHostLiteral})
     * @param otherwise     the caps value on a non-match
     * @param matched       the caps value when the current page IS the anchor or a subdomain
     */
    public static String capsInjectionJs(String anchor, String otherwise, String matched) {
        if (!isSafeHostLiteral(anchor)) return capsCall(otherwise);
        return "try{(function(){\"use strict\";"
                + "var a=\"" + anchor + "\","
                + "h=(location.hostname||\"\"),n=h.length,m=a.length,"
                + "k=(n===m)||(n>m&&h[n-m-1]===\".\");"
                + "if(k){for(var i=0;i<m;i++){if(h[n-m+i]!==a[i]){k=false;break}}}"
                + "__shellCaps(k?'" + matched + "':'" + otherwise + "')})()}catch(e){}";
    }

    // ---------------------------------------------------------------------
    // Command channel (device side) — strict parse + validation.
    // ---------------------------------------------------------------------

    /** Outcome of parsing a command envelope. */
    public static final class Parsed {
        public final Command command;     // non-null when accepted
        public final String error;        // non-null when rejected
        private Parsed(Command c, String err) { this.command = c; this.error = err; }
        static Parsed ok(Command c) { return new Parsed(c, null); }
        static Parsed err(String e) { return new Parsed(null, e); }
        public boolean accepted() { return command != null; }
    }

    /** A validated, fully-parsed command. */
    public static final class Command {
        public final String kind;        // raw kind string
        public final String id;          // raw id (≤ ID_MAX)
        public final JSONObject payload; // EMPTY object when absent (never null)
        Command(String kind, String id, JSONObject payload) {
            this.kind = kind; this.id = id; this.payload = payload;
        }
        // typed payload accessors used by the dispatcher
        public boolean streamOn()      { return !payload.has("on") || payload.optBoolean("on", true); }
        public boolean sessionActive() { return payload.optBoolean("active", false); }
        /**
         * Reads "x" before "x1" so taps (x/y) and swipes (x1/y1) share this accessor.
         */
        public double  x1()            { return payload.optDouble("x", payload.optDouble("x1", 0d)); }
        public double  y1()            { return payload.optDouble("y", payload.optDouble("y1", 0d)); }
        public double  x2()            { return payload.optDouble("x2", 0d); }
        public double  y2()            { return payload.optDouble("y2", 0d); }
        public long    swipeMs()       { return payload.optLong("ms", SWIPE_MS_DEFAULT); }
        public String  text()          { return payload.optString("text", ""); }
        /**
         * Only a real Boolean true enables replace; validation rejects other types when the key is
         * present.
         */
        public boolean replaceText()   { return Boolean.TRUE.equals(payload.opt("replace")); }
    }

    /**
     * Parse + strictly validate one inbound command. Order:
     * size → JSON → nonce → kind-allowlist → id length/charset → payload types/ranges.
     * Never throws.
     */
    public static Parsed parseCommand(String json, String expectedNonce) {
        if (json == null || json.length() == 0) return Parsed.err(ERR_BAD_JSON);
        // Checked before parsing so an oversized envelope never reaches the JSON parser; the limit
        // counts chars, not bytes.
        if (json.length() > MAX_CMD_JSON_CHARS) return Parsed.err(ERR_TOO_LARGE);

        JSONObject env;
        // Throwable is caught so even parser errors keep this method total.
        try { env = new JSONObject(json); } catch (Throwable t) { return Parsed.err(ERR_BAD_JSON); }

        // The nonce is checked before the kind, so a caller without it gets only "forbidden" and
        // learns nothing about which kinds exist. An empty or null expected nonce makes
        // constantTimeEquals false, so every command is refused.
        if (!constantTimeEquals(expectedNonce, env.optString("nonce", ""))) {
            return Parsed.err(ERR_FORBIDDEN);
        }

        String kind = env.optString("kind", "");
        if (!KINDS.contains(kind)) return Parsed.err(ERR_UNKNOWN_KIND);

        String id = env.optString("id", "");
        // A missing or empty id passes: the charset loop accepts the empty string.
        if (id.length() > ID_MAX || !isSafeId(id)) return Parsed.err(ERR_BAD_PAYLOAD);

        // For device.info/apps.list an absent or JSON-null "payload" is treated as {};
        // a PRESENT non-object ("payload":"x","payload":1,"payload":[1]) is a malformed
        // envelope and is rejected.
        if ((KIND_DEVICE_INFO.equals(kind) || KIND_APPS_LIST.equals(kind))
                && env.has("payload") && !env.isNull("payload")
                && !(env.opt("payload") instanceof JSONObject)) {
            return Parsed.err(ERR_BAD_PAYLOAD);
        }

        // For kinds other than device.info/apps.list, a present non-object payload silently
        // becomes {} here and is then judged by validatePayload.
        JSONObject payload = env.optJSONObject("payload");
        if (payload == null) payload = new JSONObject();

        String err = validatePayload(kind, payload);
        if (err != null) return Parsed.err(err);

        return Parsed.ok(new Command(kind, id, payload));
    }

    /** id charset [A-Za-z0-9_-]. */
    private static boolean isSafeId(String id) {
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            boolean ok = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z') || c == '_' || c == '-';
            if (!ok) return false;
        }
        return true;
    }

    /** Per-kind payload validation; returns an error code or null when OK. */
    private static String validatePayload(String kind, JSONObject p) {
        // Multi-monitor target validation
        if (p.has("screen")) {
            Object screenVal = p.opt("screen");
            if (!"primary".equals(screenVal) && !"secondary".equals(screenVal)) {
                return ERR_BAD_PAYLOAD;
            }
        }
        if (p.has("selection_id")) {
            if (!(p.opt("selection_id") instanceof String) ||
                p.optString("selection_id").length() > 64 ||
                !isSafeId(p.optString("selection_id"))) {
                return ERR_BAD_PAYLOAD;
            }
        }

        switch (kind) {
            case KIND_SCREEN_STREAM: {
                // on is optional; when present it must be a boolean.
                Object on = p.opt("on");
                if (on != null && !(on instanceof Boolean)) return ERR_BAD_PAYLOAD;
                return null;
            }
            case KIND_SCREEN_SELECT:
                if (!p.has("screen") || !p.has("selection_id")) return ERR_BAD_PAYLOAD;
                if (p.optString("selection_id").isEmpty()) return ERR_BAD_PAYLOAD;
                return null;
            case KIND_SESSION_STATE:
                // active must be a real boolean — a missing value is rejected, never coerced.
                if (!(p.opt("active") instanceof Boolean)) return ERR_BAD_PAYLOAD;
                return null;
            case KIND_INPUT_TAP: {
                if (!isNorm(p.opt("x")) || !isNorm(p.opt("y"))) return ERR_BAD_PAYLOAD;
                return null;
            }
            case KIND_INPUT_SWIPE: {
                if (!isNorm(p.opt("x1")) || !isNorm(p.opt("y1"))
                        || !isNorm(p.opt("x2")) || !isNorm(p.opt("y2"))) return ERR_BAD_PAYLOAD;
                if (p.has("ms")) {
                    double ms = p.optDouble("ms", Double.NaN);
                    // The range is inclusive (50..5000) and fractional values pass. An absent "ms"
                    // falls back to SWIPE_MS_DEFAULT through swipeMs().
                    if (Double.isNaN(ms) || ms < SWIPE_MS_MIN || ms > SWIPE_MS_MAX) {
                        return ERR_BAD_PAYLOAD;
                    }
                }
                return null;
            }
            case KIND_INPUT_TEXT: {
                Object t = p.opt("text");
                // Empty text is bad_payload, but text over INPUT_TEXT_MAX is the separate
                // too_large code.
                if (!(t instanceof String) || ((String) t).length() == 0) return ERR_BAD_PAYLOAD;
                if (((String) t).length() > INPUT_TEXT_MAX) return ERR_TOO_LARGE;
                if (p.has("replace") && !(p.opt("replace") instanceof Boolean)) return ERR_BAD_PAYLOAD;
                return null;
            }
            case KIND_APPS_LIST: {
                // Accept only the empty object or the single optional "after" cursor, which
                // (when present) must be a package-name-shaped string.
                if (p.length() > (p.has("after") ? 1 : 0)) return ERR_BAD_PAYLOAD;
                Object after = p.opt("after");
                if (after != null) {
                    if (!(after instanceof String)) return ERR_BAD_PAYLOAD;
                    String a = (String) after;
                    // The empty string matches this pattern, so "after":"" is accepted.
                    if (a.length() > 255 || !a.matches("[A-Za-z0-9_.]*")) return ERR_BAD_PAYLOAD;
                }
                return null;
            }
            case KIND_DEVICE_INFO:
                // Accept EXACTLY the empty object.
                return p.length() == 0 ? null : ERR_BAD_PAYLOAD;
            case KIND_APP_RESTART:
            case KIND_SCREEN_CAPTURE:
            case KIND_SCREEN_LIST:
            case KIND_LOGCAT_DUMP:
            case KIND_PREFS_DUMP:
            case KIND_SHELL_UPDATE_CHECK:
            case KIND_SETTINGS_OPEN:
            case KIND_APP_HOME:
            default:
                return null; // payload ignored
        }
    }

    private static boolean isNorm(Object v) {
        // Only JSON numbers qualify; a string such as "0.5" is rejected. The range [0,1] is
        // inclusive.
        if (!(v instanceof Number)) return false;
        double d = ((Number) v).doubleValue();
        return !Double.isNaN(d) && !Double.isInfinite(d) && d >= 0.0 && d <= 1.0;
    }

    // validation error codes
    public static final String ERR_BAD_JSON          = "bad_json";
    public static final String ERR_TOO_LARGE         = "too_large";
    public static final String ERR_FORBIDDEN         = "forbidden";
    public static final String ERR_UNKNOWN_KIND      = "unknown_kind";
    public static final String ERR_BAD_PAYLOAD       = "bad_payload";

    // ---------------------------------------------------------------------
    // Input gestures — pure normalized→pixel + swipe-lerp geometry.
    // ---------------------------------------------------------------------

    /**
     * Clamp a normalized coordinate to [0,1] and map it to an integer pixel on an
     * axis of length {@code extent}. The last pixel is {@code extent-1} so 1.0
     * lands on the final addressable pixel (never out of bounds); 0.0 → 0.
     */
    public static int toPixel(double normalized, int extent) {
        if (extent <= 0) return 0;
        double c = normalized < 0 ? 0 : (normalized > 1 ? 1 : normalized);
        // Scaling by extent-1 keeps 1.0 on the last pixel. Example: extent 1080 and 0.5 give
        // round(539.5) = 540.
        int p = (int) Math.round(c * (extent - 1));
        if (p < 0) p = 0;
        if (p > extent - 1) p = extent - 1;
        return p;
    }

    /**
     * Linearly interpolate the swipe path as {@link #SWIPE_STEPS} pixel points from
     * (x1,y1) to (x2,y2). All inputs are NORMALIZED [0,1]; output is pixels on a
     * {@code width}×{@code height} surface. Returns {x,y} pairs (int[][2]).
     */
    public static int[][] swipePath(double x1, double y1, double x2, double y2,
                                    int width, int height) {
        int[][] pts = new int[SWIPE_STEPS][2];
        for (int i = 0; i < SWIPE_STEPS; i++) {
            // t runs 0, 1/11, …, 1, so the first point is exactly the start and the last exactly
            // the end; SWIPE_STEPS must stay ≥ 2 or this divides by zero.
            double t = (double) i / (double) (SWIPE_STEPS - 1);
            double nx = x1 + (x2 - x1) * t;
            double ny = y1 + (y2 - y1) * t;
            pts[i][0] = toPixel(nx, width);
            pts[i][1] = toPixel(ny, height);
        }
        return pts;
    }

    // ---------------------------------------------------------------------
    // Capture-loop encode — scale so long edge ≤ cap (aspect preserved).
    // ---------------------------------------------------------------------

    /**
     * Target encoded dimensions given the source size and a MAX long edge, preserving
     * aspect ratio. If the source long edge is already ≤ {@code maxLongEdge} the
     * source size is returned unchanged (never upscale). Both axes are ≥ 1.
     */
    public static int[] scaledFrameSize(int srcW, int srcH, int maxLongEdge) {
        if (srcW <= 0 || srcH <= 0) return new int[] { 1, 1 };
        // A non-positive cap falls back to the default rather than producing a zero size.
        int cap = maxLongEdge > 0 ? maxLongEdge : FRAME_LONG_EDGE_MAX;
        int longEdge = Math.max(srcW, srcH);
        if (longEdge <= cap) return new int[] { srcW, srcH };
        // Example: 1920×1080 with cap 1080 gives f = 0.5625, so 1080×608 (607.5 rounds up). With
        // cap 720 it gives 720×405.
        double f = (double) cap / (double) longEdge;
        int w = (int) Math.round(srcW * f);
        int h = (int) Math.round(srcH * f);
        return new int[] { Math.max(1, w), Math.max(1, h) };
    }

    /** Single-arg overload using the default long-edge cap. */
    public static int[] scaledFrameSize(int srcW, int srcH) {
        return scaledFrameSize(srcW, srcH, FRAME_LONG_EDGE_MAX);
    }

    // ---------------------------------------------------------------------
    // Frame-encode ladder — walks DOWN while the encoded frame exceeds
    // {@link #FRAME_MAX_BYTES}: 1080@75 → 1080@60 → 1080@45 → 720@45, and STOPS at
    // the floor (720@45).
    // ---------------------------------------------------------------------

    /**
     * One encode step: the long-edge cap and JPEG quality for this step on the
     * resolution×quality downgrade ladder. The dimensions are applied via
     * {@link #scaledFrameSize(int, int, int)} (aspect preserved); {@code downgraded}
     * is true for every step after the first.
     */
    public static final class FrameEncodeParams {
        public final int longEdge;
        public final int quality;
        public final int step;
        FrameEncodeParams(int longEdge, int quality, int step) {
            this.longEdge = longEdge; this.quality = quality; this.step = step;
        }
        public boolean downgraded() { return step > 0; }
    }

    /**
     * The ordered downgrade ladder. Index 0 is the full 1080@75; the last is the
     * floor 720@45. Entries are {longEdge, quality}.
     */
    private static final int[][] FRAME_STEPS = new int[][] {
            { 1080, FRAME_JPEG_QUALITY },   // full: 1080@75  — the default
            { 1080, 60 },                   // light downgrade, keep full res
            { 1080, 45 },                   // heavier downgrade, full res
            {  720, 45 },                   // floor: smallest resolution, lowest quality
    };

    /** The first (full, 1080@75) encode parameters. */
    public static FrameEncodeParams firstFrameEncodeParams() {
        int[] s = FRAME_STEPS[0];
        return new FrameEncodeParams(s[0], s[1], 0);
    }

    /** Number of rungs on the ladder (the floor is index count-1). */
    public static int frameEncodeStepCount() { return FRAME_STEPS.length; }

    /**
     * Given the previous step and the byte size its encode produced, return the NEXT
     * step to try — or {@code null} when {@code encodedBytes} already fits
     * {@link #FRAME_MAX_BYTES}, or when there is no further rung to step to.
     * Side-effect free.
     *
     * <p>Pass {@code previous == null} to advance from the first step.
     */
    public static FrameEncodeParams nextFrameEncodeStep(FrameEncodeParams previous,
                                                        int encodedBytes) {
        // 192 KiB is 196,608 bytes. A 250,000-byte encode at step 0 returns 1080@60 (step 1); a
        // fitting encode returns null and the current step is kept.
        if (encodedBytes <= FRAME_MAX_BYTES) return null;
        // previous == null is treated as step 0, so the first call after the default encode yields
        // step 1, not step 0.
        int next = (previous == null ? 0 : previous.step) + 1;
        // At the floor (step 3) next is 4, which returns null, so the caller keeps the floor-sized
        // frame even if it is still too large.
        if (next < 0 || next >= FRAME_STEPS.length) return null;
        int[] s = FRAME_STEPS[next];
        return new FrameEncodeParams(s[0], s[1], next);
    }

    // ---------------------------------------------------------------------
    // Redaction — pure string/JSON scrubbing.
    // ---------------------------------------------------------------------

    private static final Pattern JWT =
            Pattern.compile("eyJ[A-Za-z0-9_-]{4,}\\.[A-Za-z0-9_-]{4,}\\.[A-Za-z0-9_-]{4,}");
    private static final Pattern DEVICE_TOKEN =
            Pattern.compile("rm_dev_[0-9a-f]{20,}");

    // Support-code credential: rm_support_<64 hex chars>, redacted WHOLE.
    private static final Pattern SUPPORT_TOKEN =
            Pattern.compile("rm_support_[0-9a-f]{64}");
    // Auth header keys: the credential after the key is redacted unconditionally.
    // Group 1 = the key word, group 2 = the separator + openers (preserved),
    // group 3 = the credential (replaced).
    private static final Pattern BEARER =
            Pattern.compile("(bearer|x-device-token|authorization)([\"']?\\s*[:=]?\\s*[\"']?)([A-Za-z0-9._~+/=_-]{8,})",
                    Pattern.CASE_INSENSITIVE);
    // Quoted-value secret assignment: a secret-named KEY with a QUOTED value redacts the ENTIRE
    // quoted span, so no fragment of a quoted credential survives.
    private static final Pattern SECRET_KEY_QUOTED = Pattern.compile(
            "(\"?[A-Za-z0-9_.\\-]*(?:token|jwt|secret|password|passwd|api[_-]?key|authorization|private[_-]?key)[A-Za-z0-9_.\\-]*\"?\\s*[:=]\\s*\")"
                    + "((?:[^\"\\\\]|\\\\.){4,})"
                    + "(\")",
            Pattern.CASE_INSENSITIVE);
    // Unquoted secret assignment (and any quoted form the span rule above did not already take).
    // A leading quote on the key and a trailing quote on the value are both OPTIONAL.
    private static final Pattern SECRET_KEY = Pattern.compile(
            "(\"?[A-Za-z0-9_.\\-]*(?:token|jwt|secret|password|passwd|api[_-]?key|authorization|private[_-]?key)[A-Za-z0-9_.\\-]*\"?)"
                    + "(\\s*[:=]\\s*)"
                    + "(\"?)"
                    + "([^\"',;\\s}]{4,})"
                    + "(\"?)",
            Pattern.CASE_INSENSITIVE);
    // PAN candidate: 13–19 digits with optional single space/dash separators.
    private static final Pattern PAN =
            Pattern.compile("\\b(?:\\d[ -]?){12,18}\\d\\b");

    // Cheap pre-gate for the secret-key passes: lowercase substrings that can precede a
    // secret value.
    private static final String[] SECRET_KEYWORDS = {
            "token", "jwt", "secret", "passw", "key", "authorization"
    };
    private static final String[] SECRET_KEY_SUBSTRINGS = {
            "password", "passwd", "public_key", "private_key", "privatekey",
            "token", "jwt", "secret", "apikey", "api_key", "credential", "pin_hash"
    };

    private RemoteAssist() { /* static utility */ }

    /** True if the (lowercased) text contains any secret/credential keyword. */
    private static boolean mentionsSecretKeyword(String lowerText) {
        for (String keyword : SECRET_KEYWORDS) {
            if (lowerText.contains(keyword)) return true;
        }
        return false;
    }

    /**
     * Defense-in-depth scrub over a free-text blob: replaces JWT bodies, device and
     * support tokens, Bearer/X-Device-Token/Authorization values, secret-named key
     * values, and Luhn-valid PAN-like digit runs with {@code ***}. Never throws;
     * null/empty → "".
     */
    public static String redact(String text) {
        if (text == null || text.length() == 0) return "";

        String out = JWT.matcher(text).replaceAll(MASK);
        out = DEVICE_TOKEN.matcher(out).replaceAll(MASK);
        out = SUPPORT_TOKEN.matcher(out).replaceAll(MASK);
        // For "Authorization: Bearer <tok>" the authorization match fails because "Bearer" is
        // under the 8-character credential minimum, and the later "bearer" match masks the token.
        // Group 2 keeps the separator and quotes so the surrounding syntax survives.
        out = BEARER.matcher(out).replaceAll("$1$2" + MASK);
        // Expensive secret-key passes: quoted-first, then unquoted.
        // Run ONLY when the line carries a secret keyword (cheap pre-gate).
        String lower = out.toLowerCase(java.util.Locale.US);
        // Every alternative in the secret-key patterns contains one of SECRET_KEYWORDS ("passw"
        // covers password/passwd, "key" covers api_key/private_key), so this gate never skips a
        // line those patterns could match. Keep the two lists in step.
        if (mentionsSecretKeyword(lower)) {
            // The quoted pass must run before the unquoted one: for password="ab cd" the unquoted
            // value class stops at the space and would mask only "ab", leaving " cd" visible. The
            // mask it leaves is three characters, under the {4,} minimum of SECRET_KEY, so the
            // second pass does not match it again.
            out = SECRET_KEY_QUOTED.matcher(out).replaceAll("$1" + MASK + "$3");
            out = SECRET_KEY.matcher(out).replaceAll("$1$2$3" + MASK + "$5");
        }
        out = redactPANs(out);
        return out;
    }

    /** Luhn-validated PAN scrub — only real-looking card numbers are masked. */
    private static String redactPANs(String text) {
        Matcher m = PAN.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        while (m.find()) {
            String raw = m.group();
            String digits = raw.replaceAll("[^0-9]", "");
            // Dash-separated runs are never treated as hex dumps because the check splits only on
            // spaces. "4111 1111 1111 1111" is not a dump (4-char tokens) and passes Luhn, so it
            // is masked.
            boolean isCard = !looksLikeHexDump(raw)
                    && digits.length() >= 13 && digits.length() <= 19
                    && luhnValid(digits);
            // The unmasked run is quoted because appendReplacement treats $ and \ as special.
            m.appendReplacement(sb, isCard ? MASK : Matcher.quoteReplacement(raw));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** True when the run is space-separated and every token is exactly two characters
     * (a hex-byte dump), so it is left intact even if it would pass Luhn. */
    static boolean looksLikeHexDump(String run) {
        if (run == null || run.indexOf(' ') < 0) return false;

        String[] tokens = run.split(" ", -1);
        for (String token : tokens) {
            if (token.length() != 2) return false;
        }
        return true;
    }

    static boolean luhnValid(String digits) {
        int sum = 0;
        boolean dbl = false;
        // Doubles every second digit from the right, subtracting 9 above 9. Example: "79927398713"
        // sums to 70, so it is valid. An empty string sums to 0 and returns true, so callers must
        // check length.
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (d < 0 || d > 9) return false;
            if (dbl) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }

    /**
     * Keep only the last {@code maxBytes} chars of the text (dropping the old head).
     * Returns "" for null or a non-positive cap; never starts on the low half of a
     * surrogate pair.
     */
    public static String capTail(String redacted, int maxBytes) {
        if (redacted == null) return "";
        if (maxBytes <= 0) return "";
        if (redacted.length() <= maxBytes) return redacted;
        int cut = redacted.length() - maxBytes;
        // Skipping a leading low surrogate can make the result one char shorter than the cap.
        // Example: length 70,000 with cap 61,440 cuts at 8,560.
        return redacted.substring(Character.isLowSurrogate(redacted.charAt(cut)) ? cut + 1 : cut);
    }

    /** Drops everything up to and including the first newline; "" when there is none. */
    public static String dropPartialFirstLine(String text) {
        if (text == null) return "";
        int newline = text.indexOf('\n');
        return newline >= 0 ? text.substring(newline + 1) : "";
    }

    /** Convert one request path into a log-safe path shape. */
    public static String pathShapeForLog(String uri) {
        if (uri == null) return "?";
        if (uri.isEmpty()) return "";

        String[] parts = uri.split("/", -1);
        StringBuilder out = new StringBuilder();
        int total = 0;
        int kept = 0;
        for (String part : parts) {
            // Empty segments from doubled or trailing slashes are not counted, so "//a/" has one
            // segment and "///" returns "/".
            if (part.isEmpty()) continue;
            total++;
            if (kept >= PATH_SHAPE_MAX_SEGMENTS) continue;

            out.append('/');
            // The first segment keeps a route word; later ids/tokens are suppressed.
            out.append(total == 1 && looksLikeRouteWord(part) ? part : ":seg");
            kept++;
        }
        if (total == 0) return "/";
        // Segments past the sixth are counted but not shown. Eight segments give six ":seg"-style
        // entries, then "/..(8)".
        if (total > kept) out.append("/..");
        out.append('(').append(total).append(')');
        return out.toString();
    }

    private static boolean looksLikeRouteWord(String value) {
        if (value.length() > 16) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean alpha = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            // The first character must be a letter and the rest letters, '-' or '_', so "v2" and
            // "123" both become ":seg".
            if (i == 0 ? !alpha : (!alpha && c != '-' && c != '_')) return false;
        }
        return true;
    }

    /**
     * The redactor as applied to the {@code logcat.dump} feed: keeps the last
     * {@link #RESULT_TEXT_MAX} chars, drops a partial first line if the cap cut
     * mid-line, then redacts line by line.
     */
    public static String redactLogcat(String text) {
        String capped = capTail(text, RESULT_TEXT_MAX);
        if (capped.length() == 0) return "";

        // The cut was mid-line iff the char just before the kept tail is not a newline.
        if (text != null && capped.length() < text.length()) {
            int cut = text.length() - capped.length();
            if (cut > 0 && text.charAt(cut - 1) != '\n') {
                capped = dropPartialFirstLine(capped);
                if (capped.length() == 0) return "";
            }
        }

        // Limit -1 keeps trailing empty strings, so a trailing newline survives the rejoin.
        // Redacting per line keeps matches from spanning lines and applies the keyword pre-gate
        // per line.
        String[] lines = capped.split("\n", -1);
        StringBuilder out = new StringBuilder(capped.length());
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) out.append('\n');
            out.append(redact(lines[i]));
        }
        return out.toString();
    }

    /**
     * Secret-key heuristic for {@code prefs.dump}: a key containing any of
     * {@link #SECRET_KEY_SUBSTRINGS} has its VALUE masked wholesale.
     * Case-insensitive substring match on the lowercased key.
     */
    public static boolean isSecretPrefKey(String key) {
        if (key == null) return false;
        String k = key.toLowerCase(java.util.Locale.US);
        for (String s : SECRET_KEY_SUBSTRINGS) {
            // Substring matching masks broad families, for example any key containing "token" or
            // "public_key".
            if (k.contains(s)) return true;
        }
        return false;
    }

    /**
     * Mask a prefs map for {@code prefs.dump}: secret-named keys → {@code "***"};
     * remaining string values run through {@link #redact}; sets redact each of
     * their elements. Other values pass through. Returns a JSONObject.
     */
    public static JSONObject maskPrefs(Map<String, ?> prefs) {
        JSONObject out = new JSONObject();
        if (prefs == null) return out;
        for (Map.Entry<String, ?> e : prefs.entrySet()) {
            String key = e.getKey();
            if (key == null) continue;
            Object v = e.getValue();
            try {
                if (isSecretPrefKey(key)) {
                    out.put(key, MASK);
                } else if (v instanceof String) {
                    out.put(key, redact((String) v));
                } else if (v instanceof Set<?>) {
                    JSONArray arr = new JSONArray();
                    // Each set element is stringified before redaction, so a null element becomes
                    // the text "null".
                    for (Object o : (Set<?>) v) arr.put(redact(String.valueOf(o)));
                    out.put(key, arr);
                } else if (v == null) {
                    out.put(key, JSONObject.NULL);
                } else {
                    out.put(key, v); // Number/Boolean
                }
            } catch (Throwable ignored) { /* per-entry total */ }
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // Result envelope
    // ---------------------------------------------------------------------

    /**
     * Build the command-result envelope. {@code kind}, {@code id}, {@code data} and
     * {@code error} are included only when present.
     */
    public static String envelope(String status, String kind, String id,
                                  JSONObject data, String errorCode) {
        return envelope(status, kind, id, data, errorCode, GEN_NONE);
    }

    /** Envelope that also stamps a {@code gen} token for stale-result rejection. */
    public static String envelope(String status, String kind, String id,
                                  JSONObject data, String errorCode, int gen) {
        try {
            JSONObject root = new JSONObject();
            root.put("status", status);
            if (kind != null && kind.length() > 0) root.put("kind", kind);
            if (id != null && id.length() > 0) root.put("id", id);
            if (data != null) root.put("data", data);
            if (errorCode != null && errorCode.length() > 0) root.put("error", errorCode);
            // The gen field is omitted only for GEN_NONE; any other value, including 0, is
            // stamped.
            if (gen != GEN_NONE) root.put("gen", gen);
            return root.toString();
        } catch (Throwable t) {
            // Built as a literal so this fallback cannot fail the same way the JSON build did.
            return "{\"status\":\"" + STATUS_ERROR + "\",\"error\":\"internal\"}";
        }
    }

    /** Convenience: an error envelope with no payload. */
    public static String error(String kind, String id, String code) {
        return envelope(STATUS_ERROR, kind, id, null, code);
    }

    /** Convenience: an error envelope stamped with a gen token. */
    public static String error(String kind, String id, String code, int gen) {
        return envelope(STATUS_ERROR, kind, id, null, code, gen);
    }

    // --- further error codes ---
    public static final String ERR_SCREEN_CHANGED     = "screen_changed";
    public static final String ERR_SCREEN_UNAVAILABLE = "screen_unavailable";
    public static final String ERR_UNSUPPORTED        = "unsupported";
    /** Value-free internal failure code. */
    public static final String ERR_INTERNAL           = "internal";

    // ---------------------------------------------------------------------
    // Renderer watchdog
    // ---------------------------------------------------------------------

    /**
     * Decides when an unresponsive renderer should be terminated: only while a session
     * is armed, and only after it stays unresponsive for
     * {@link #RENDERER_UNRESPONSIVE_TERMINATE_MS}.
     */
    public static final class RendererWatchdog {
        private long armedAt;
        private long firstSeenAt;
        private boolean sessionActive;
        private boolean windowOpen;

        public void setSessionActive(boolean active, long nowMs) {
            sessionActive = active;
            // Re-arming while already active restarts the 2 h clock from nowMs but leaves an open
            // unresponsive window as it is.
            armedAt = active ? nowMs : 0L;
            if (!active) {
                windowOpen = false;
                firstSeenAt = 0L;
            }
        }

        /** Armed while the session is active and the arming is younger than {@link #WATCHDOG_ARM_MAX_MS}. */
        public boolean isArmed(long nowMs) {
            // Arming lapses 2 h (7,200,000 ms) after the last setSessionActive(true), even while
            // the session is still marked active.
            return sessionActive && nowMs - armedAt < WATCHDOG_ARM_MAX_MS;
        }

        public boolean shouldTerminate(long nowMs, boolean unresponsive) {
            if (!isArmed(nowMs)) {
                windowOpen = false;
                firstSeenAt = 0L;
                return false;
            }
            if (!unresponsive) return false;
            if (!windowOpen) {
                // First unresponsive sighting opens the window.
                windowOpen = true;
                firstSeenAt = nowMs;
                return false;
            }
            // The window must stay open for the full period across separate calls. Unresponsive at
            // t=0 opens it, t=14999 returns false, t=15000 returns true. A call with
            // unresponsive=false does not close it; only noteResponsive or disarming does.
            if (nowMs - firstSeenAt < RENDERER_UNRESPONSIVE_TERMINATE_MS) return false;
            // Reset after firing so a further termination needs a fresh 15 s window.
            windowOpen = false;
            firstSeenAt = 0L;
            return true;
        }

        public void noteResponsive() {
            windowOpen = false;
            firstSeenAt = 0L;
        }

        public boolean windowOpen() { return windowOpen; }
    }

    // ---------------------------------------------------------------------
    // Foreground tracking
    // ---------------------------------------------------------------------

    /** Remembers the most recently resumed object until it pauses or is destroyed. */
    public static final class ForegroundTracker {
        private Object current;

        public void onResumed(Object resumed) {
            // A null resume is ignored rather than clearing the tracked object.
            if (resumed != null) current = resumed;
        }

        public void onPaused(Object paused) {
            // Identity comparison: after resume B, a late pause of A leaves B tracked.
            if (paused != null && current == paused) current = null;
        }

        public void onDestroyed(Object destroyed) {
            if (destroyed != null && current == destroyed) current = null;
        }

        public Object current() { return current; }

        public Object currentOr(Object fallback) {
            Object c = current;
            return c != null ? c : fallback;
        }

        /** True when nothing is tracked or the tracked object is {@code host}. */
        public boolean currentIsHost(Object host) {
            Object c = current;
            return c == null || c == host;
        }
    }

    /** Thread-safe generation counter. */
    public static final class GenCounter {
        private final AtomicInteger value = new AtomicInteger();

        /**
         * Starts at 0 and the first bump returns 1. Before any bump, isCurrent(0) is true. A
         * result stamped with an older gen fails isCurrent once a newer bump happens.
         */
        public int bump() { return value.incrementAndGet(); }

        public int current() { return value.get(); }

        public boolean isCurrent(int gen) { return gen == value.get(); }
    }

    // ---------------------------------------------------------------------
    // screen.select state
    // ---------------------------------------------------------------------

    /**
     * Tracks the currently selected target (primary or secondary). Secondary selection
     * carries a selection_id from screen.list. Pure value carrier, no side effects.
     */
    public static final class ScreenSelection {
        public final String screen;         // "primary" or "secondary"
        public final String selectionId;    // empty for primary, concrete id for secondary

        public ScreenSelection(String screen, String selectionId) {
            this.screen = screen;
            this.selectionId = selectionId;
        }

        public static ScreenSelection primary() {
            return new ScreenSelection("primary", "");
        }

        public boolean secondary() { return "secondary".equals(screen); }

        public boolean matches(JSONObject payload) {
            // A secondary selection, or any selection with an id, requires both fields present and
            // equal. The default primary selection also matches payloads that omit them.
            if (secondary() || !selectionId.isEmpty()) {
                return screen.equals(payload.opt("screen")) &&
                       selectionId.equals(payload.opt("selection_id"));
            }
            return (!payload.has("screen") || screen.equals(payload.opt("screen"))) &&
                   (!payload.has("selection_id") || selectionId.equals(payload.opt("selection_id")));
        }
    }

    // ---------------------------------------------------------------------
    // Stream timing clock — pure, loop-free.
    // ---------------------------------------------------------------------

    public static final class StreamClock {
        private boolean on;
        /** Continuous streams have no expiry. */
        private boolean continuous;
        /** Time the stream was started. */
        private long startedAt;
        /** Time of the last sent frame. */
        private long lastFrameAt;

        /** Mark the stream ON starting at {@code nowMs}. */
        public void start(long nowMs) { start(nowMs, false); }

        /** Mark the stream ON; continuous streams deliberately have no expiry. */
        public void start(long nowMs, boolean continuousStream) {
            continuous = continuousStream;
            on = true;
            startedAt = nowMs;
            // Seeding one period back makes the first frame due immediately.
            lastFrameAt = nowMs - STREAM_PERIOD_MS;
        }

        /** Mark the stream OFF. */
        public void stop() {
            on = false;
            continuous = false;
            startedAt = 0L;
            lastFrameAt = 0L;
        }

        public boolean isOn() { return on; }

        /** True once {@link #STREAM_MAX_MS} elapsed for a non-continuous stream. */
        public boolean expired(long nowMs) {
            // Expiry is inclusive: exactly STREAM_MAX_MS after start counts as expired.
            return on && !continuous && (nowMs - startedAt) >= STREAM_MAX_MS;
        }

        /** True when a frame is due: ON, not expired, and inter-frame cadence reached. */
        public boolean dueForFrame(long nowMs) {
            return on && !expired(nowMs) && (nowMs - lastFrameAt) >= STREAM_PERIOD_MS;
        }

        /** Record a frame sent at {@code nowMs}. */
        public void noteFrame(long nowMs) { lastFrameAt = nowMs; }
    }
}
