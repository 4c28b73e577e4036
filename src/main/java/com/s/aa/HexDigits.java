package com.s.aa;

/** The sixteen hex digits as ASCII bytes, indexed by nibble. */
public final class HexDigits {
    private static final byte[] DIGITS = "0123456789ABCDEF".getBytes();

    private HexDigits() {
    }

    public static byte[] digits() {
        // The shared array, not a copy: index by nibble, e.g. 0xA gives 'A'.
        return DIGITS;
    }
}
