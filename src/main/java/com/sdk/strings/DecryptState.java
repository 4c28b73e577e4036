package com.sdk.strings;

/** State holder of the message decoder. */
public final class DecryptState {
    public static final Object LOCK = new Object();
    /**
     * Static, so one index is shared by every caller and thread.
     */
    public static int index;

    private DecryptState() {
    }
}
