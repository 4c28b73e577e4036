package com.sdk.strings;

/** State holder of the name decoder. */
public final class CipherState2 {
    public static final Object LOCK = new Object();
    /**
     * Static fields: index, counter, current and previous are shared by all callers.
     */
    public static int index;
    public static int counter;
    public static char current;
    public static char previous;

    private CipherState2() {
    }
}
