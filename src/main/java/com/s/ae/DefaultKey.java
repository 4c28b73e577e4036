/*
 * Holds one single-byte default array; getKey returns that same array instance on every call.
 */
package com.s.ae;

public final class DefaultKey {
    public static final DefaultKey INSTANCE = new DefaultKey();
    private static final byte[] KEY = {7};

    private DefaultKey() {
    }

    public static byte[] getKey() {
        return KEY;
    }
}
