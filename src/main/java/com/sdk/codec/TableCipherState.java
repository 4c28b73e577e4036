package com.sdk.codec;

/** State holder of the table decoder. */
public final class TableCipherState {
    public static final Object LOCK = new Object();
    /**
     * Static fields, so one length and index serve every caller.
     */
    public static int length;
    public static int index;

    private TableCipherState() {
    }
}
