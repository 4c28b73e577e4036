package com.s.payment;

/** Default input value of the thin client's second option tag; no value is known, so it is empty. */
final class ThinClientDefaults {
    private ThinClientDefaults() {
    }

    static byte[] value() {
        // A new zero-length array each call, so no caller shares it.
        return new byte[0];
    }
}
