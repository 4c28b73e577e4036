/*
 * Holds one BER-TLV data object as raw tag bytes and raw value bytes; no length is stored, and the
 * arrays are kept as given.
 */
package com.sylatix.terminalsdk.iso8825;

/** A BER-TLV data object: tag and value. */
public final class BerTlv {
    private final byte[] tag;
    private final byte[] value;

    public BerTlv(byte[] tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public byte[] getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }
}
