package com.billing.codec;

/** State holder of the xor decoder. */
public final class XorDecoderState {
    public static final Object lock = new Object();
    /**
     * Static key and index shared by every caller of the decoder.
     */
    public static int key;
    public static int index;

    private XorDecoderState() {
    }
}
