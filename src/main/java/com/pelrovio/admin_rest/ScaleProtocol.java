/*
 * Describes the supported scales on the wire and provides the helpers the bridge builds on: model
 * lookup, frame decoding, JSON events, JavaScript snippets and device keys. Three small state
 * holders carry the stateful logic. FrameAssembler cuts a byte stream into terminator-ended
 * frames, StateThrottle suppresses repeated state events, and PermissionGate tracks one pending
 * USB permission request plus a process-wide set of denied devices. Only the denied set is
 * synchronized; the rest is plain per-instance state.
 */
package com.pelrovio.admin_rest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class ScaleProtocol {

    static final int PARITY_NONE = 0;

    static final int PARITY_EVEN = 1;

    static final long POLL_PERIOD_MS = 1000L;

    /**
     * A poll waits at most 400 ms for a reply, leaving the rest of the 1000 ms period idle.
     */
    static final int FRAME_TIMEOUT_MS = 400;

    static final int MAX_FRAME_BYTES = 512;

    /**
     * ISO-8859-1 maps every byte 0–255 to exactly one char, so frame bytes survive conversion to a
     * string unchanged.
     */
    static final Charset WIRE_CHARSET = Charset.forName("ISO-8859-1");

    public static final class Model {
        public final String name;
        public final int baudRate;
        public final int dataBits;
        public final int parity;
        /**
         * Kept private and handed out only as a fresh copy from pollCommand(), so callers cannot
         * alter the shared model.
         */
        private final byte[] pollCommand;
        public final byte terminator;

        private Model(String name, int baudRate, int dataBits, int parity,
                      byte[] pollCommand, byte terminator) {
            this.name = name;
            this.baudRate = baudRate;
            this.dataBits = dataBits;
            this.parity = parity;
            this.pollCommand = pollCommand;
            this.terminator = terminator;
        }

        public byte[] pollCommand() {
            byte[] r = new byte[pollCommand.length];
            System.arraycopy(pollCommand, 0, r, 0, pollCommand.length);
            return r;
        }
    }

    // 轮询命令 "W\r"，应答以 ETX 结尾。
    public static final Model BRECKNELL = new Model(
            "BRECKNELL", 9600, 7, PARITY_EVEN, new byte[]{'W', 0x0D}, (byte) 0x03);

    // 轮询命令 "P"，应答以 CR 结尾。
    public static final Model TORREY = new Model(
            "TORREY", 9600, 8, PARITY_NONE, new byte[]{'P'}, (byte) 0x0D);

    private ScaleProtocol() {
    }

    /**
     * Trims before matching: " 3 " gives TORREY, "4" gives BRECKNELL, and anything else, including
     * null or empty, gives null, which the bridge treats as no scale.
     */
    public static Model modelForScaleType(String scaleType) {
        if (scaleType == null) {
            return null;
        }
        String t = scaleType.trim();
        if ("3".equals(t)) {
            return TORREY;
        }
        if ("4".equals(t)) {
            return BRECKNELL;
        }
        return null;
    }

    public static String frameToString(byte[] bytes, int length) {
        if (bytes == null || length <= 0) {
            return "";
        }
        return new String(bytes, 0, length, WIRE_CHARSET);
    }

    public static String legacyValue(String raw) {
        if (raw == null) {
            return null;
        }
        String[] parts = raw.split("[\\r\\n\\x03]");
        for (String p : parts) {
            String t = p.trim();
            if (!t.isEmpty()) {
                return t;
            }
        }
        return null;
    }

    /**
     * Returns null on any JSON failure, and callers then skip the event.
     */
    public static String frameEventJson(String model, String raw, int seq, long ts) {
        try {
            JSONObject o = new JSONObject();
            o.put("ev", "scaleFrame");
            o.put("model", model);
            o.put("raw", raw == null ? "" : raw);
            o.put("seq", seq);
            o.put("ts", ts);
            return o.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String stateEventJson(String model, String state, String detail) {
        try {
            JSONObject o = new JSONObject();
            o.put("ev", "scaleState");
            o.put("model", model);
            o.put("state", state);
            o.put("detail", detail == null ? "" : detail);
            return o.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The event JSON is embedded as a quoted string literal, so the page function receives a
     * string to parse; a missing function or a thrown error is swallowed in the page.
     */
    public static String scaleEventJs(String eventJson) {
        return "try{if(typeof __scaleEvent==='function'){__scaleEvent("
                + JSONObject.quote(eventJson)
                + ");}}catch(e){}";
    }

    public static String legacyScaleJs(String value) {
        return "try{if(typeof scale==='function'){scale("
                + JSONObject.quote(value)
                + ");}}catch(e){}";
    }

    /**
     * Format vid:pid:name; vendor 1234, product 5678 and a null name give "1234:5678:".
     */
    public static String deviceKey(int vendorId, int productId, String deviceName) {
        return vendorId + ":" + productId + ":" + (deviceName == null ? "" : deviceName);
    }

    /**
     * Remembers only the last emitted signature and whether it was "up".
     */
    public static final class StateThrottle {
        private String last = "";
        private boolean lastWasUp = false;

        public void beginReopenCycle() {
            if (!lastWasUp) {
                last = "";
            }
        }

        /**
         * Example: ("down","io_error") twice returns true, then false; a null detail compares
         * equal to an empty one.
         */
        public boolean shouldEmit(String state, String detail) {
            String sig = state + "|" + (detail == null ? "" : detail);
            if (sig.equals(last)) {
                return false;
            }
            last = sig;
            lastWasUp = "up".equals(state);
            return true;
        }

        public void reset() {
            last = "";
            lastWasUp = false;
        }
    }

    /**
     * Buffers incoming bytes; next() removes one frame at a time, so several frames fed together
     * are taken in order.
     */
    public static final class FrameAssembler {
        private final byte terminator;
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream(64);
        private boolean overflowed = false;

        public FrameAssembler(byte terminator) {
            this.terminator = terminator;
        }

        public void feed(byte[] chunk, int length) {
            if (chunk == null || length <= 0) {
                return;
            }
            for (int i = 0; i < length; i++) {
                // Once 512 bytes wait without being taken, the buffer is dropped and marked
                // overflowed. Later bytes are discarded at the next terminator, so no truncated
                // frame is ever returned.
                if (buf.size() >= MAX_FRAME_BYTES) {
                    buf.reset();
                    overflowed = true;
                }
                buf.write(chunk[i]);
                if (chunk[i] == terminator && overflowed) {
                    buf.reset();
                    overflowed = false;
                }
            }
        }

        /**
         * Returns the bytes up to and including the first terminator and keeps the rest. Example:
         * buffer "12\x03AB" returns "12\x03" and leaves "AB". Returns null while overflowed or
         * when no terminator is buffered.
         */
        public byte[] next() {
            if (overflowed) {
                return null;
            }
            byte[] data = buf.toByteArray();
            int idx = -1;
            for (int i = 0; i < data.length; i++) {
                if (data[i] == terminator) {
                    idx = i;
                    break;
                }
            }
            if (idx < 0) {
                return null;
            }
            byte[] frame = new byte[idx + 1];
            System.arraycopy(data, 0, frame, 0, frame.length);
            buf.reset();
            buf.write(data, idx + 1, data.length - idx - 1);
            return frame;
        }

        public void reset() {
            buf.reset();
            overflowed = false;
        }
    }

    /**
     * Allows at most one permission dialog in flight, identified by its device key.
     */
    public static final class PermissionGate {

        public enum Decision {
            REQUEST,

            WAIT,

            DENIED
        }

        /**
         * Static, so denials are shared by every gate in the process and outlive a single bridge;
         * every access locks on the set.
         */
        private static final Set<String> DENIED =
                new HashSet<>();

        private String pendingKey;

        /**
         * A null key waits rather than requesting.
         */
        public Decision decide(String key) {
            if (key == null) {
                return Decision.WAIT;
            }
            if (pendingKey != null) {
                // 有权限弹窗在途：等它出结果，不再叠加新的请求。
                return Decision.WAIT;
            }
            return isDenied(key) ? Decision.DENIED : Decision.REQUEST;
        }

        public void markRequested(String key) {
            pendingKey = key;
        }

        public String pendingKey() {
            return pendingKey;
        }

        /**
         * A result is consumed only when it matches the pending key, which is then cleared.
         */
        public boolean acceptResult(String key) {
            if (pendingKey != null && key != null && key.equals(pendingKey)) {
                pendingKey = null;
                return true;
            }
            return false;
        }

        public void clearPending() {
            pendingKey = null;
        }

        /**
         * Returns true when no dialog remains pending, including when this very device's own
         * pending request is cleared by the replug.
         */
        public boolean onAttached(String key) {
            forget(key);
            if (key != null && key.equals(pendingKey)) {
                pendingKey = null;
            }
            return pendingKey == null;
        }

        /**
         * Returns whether the detached device was the one with the pending dialog.
         */
        public boolean onDetached(String key) {
            if (key != null && key.equals(pendingKey)) {
                pendingKey = null;
                return true;
            }
            return false;
        }

        public void markDenied(String key) {
            if (key == null) {
                return;
            }
            synchronized (DENIED) {
                DENIED.add(key);
            }
        }

        public void forget(String key) {
            if (key == null) {
                return;
            }
            synchronized (DENIED) {
                DENIED.remove(key);
            }
        }

        public boolean isDenied(String key) {
            if (key == null) {
                return false;
            }
            synchronized (DENIED) {
                return DENIED.contains(key);
            }
        }

        /**
         * Empties the shared set.
         */
        static void clearDeniedForTest() {
            synchronized (DENIED) {
                DENIED.clear();
            }
        }
    }
}
