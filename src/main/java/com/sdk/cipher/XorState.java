package com.sdk.cipher;

/** State holder of the xor decoder. */
public final class XorState {
    public static final Object lock = new Object();
    /**
     * Static fields, so one multiplier and index serve every caller.
     */
    public static int multiplier;
    public static int index;

    private XorState() {
    }
}
