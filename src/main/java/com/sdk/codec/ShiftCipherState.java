package com.sdk.codec;

/** State holder of the shift decoder. */
public final class ShiftCipherState {
    public static final Object LOCK = new Object();
    /**
     * Static fields: index, rotation and current are shared by every caller.
     */
    public static int index;
    public static int rotation;
    public static char current;

    private ShiftCipherState() {
    }
}
