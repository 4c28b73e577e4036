package com.s.aa;

/** Bytes for the event log, marked as encoded or plain, with a flag byte. */
public class EncodedBlob {
    private final byte[] data;
    private final boolean encoded;
    private final byte flag;

    public EncodedBlob(byte[] data, boolean encoded, byte flag) {
        this.data = data;
        this.encoded = encoded;
        this.flag = flag;
    }

    public final boolean isEncoded() {
        return encoded;
    }

    /** The bytes as hex, or their count only when they are encoded. */
    @Override
    public String toString() {
        // Encoded bytes are never printed, only counted, e.g. "[16 bytes]".
        if (encoded) {
            return "[" + data.length + " bytes]";
        }
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            // Masking gives the unsigned value, so byte -1 prints as FF.
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
