package com.s.aa;

/** One tagged data element of a candidate group. */
public final class DataElement {
    private final byte[] tag;
    private final byte[] data;

    /**
     * Arrays are kept as passed, not copied; later writes by the caller show through.
     */
    public DataElement(byte[] tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    byte[] tag() {
        return tag;
    }

    public byte[] data() {
        return data;
    }
}
