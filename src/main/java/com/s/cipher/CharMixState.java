package com.s.cipher;

/** State holder of the format-string decoder. */
public final class CharMixState {
    public static final Object lock = new Object();
    /**
     * Static: one index and char shared by every caller and thread.
     */
    public static int index;
    public static char current;

    private CharMixState() {
    }
}
