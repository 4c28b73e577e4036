package com.app.text;

/** State holder of the record text decoder. */
public final class DecoderState {
    public static final Object lock = new Object();
    /**
     * Static, so one position is shared by every user of the decoder.
     */
    public static int position;

    private DecoderState() {
    }
}
