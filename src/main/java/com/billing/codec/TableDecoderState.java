package com.billing.codec;

/** State holder of the table decoder. */
public final class TableDecoderState {
    public static final Object lock = new Object();
    /**
     * Static: one length and index are shared by all table decodes.
     */
    public static int length;
    public static int index;

    private TableDecoderState() {
    }
}
