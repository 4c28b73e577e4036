package com.s.cipher;

/** State holder of the reverse table decoder. */
public final class ReverseTableState {
    public static final Object lock = new Object();
    /**
     * Static fields, so one length and index serve every caller.
     */
    public static int length;
    public static int index;

    private ReverseTableState() {
    }
}
