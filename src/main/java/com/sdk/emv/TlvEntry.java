package com.sdk.emv;

import com.app.model.BuildInfo;

/** A tag and its value out of a candidate's TLV group. */
public final class TlvEntry implements BuildInfo {
    private final byte[] tag;
    private final byte[] data;

    public TlvEntry(byte[] tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    /** The tag bytes. */
    public byte[] getHashData() {
        return tag;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] getBytes() {
        // Returns the data, the same array getData() gives, not the tag; neither is copied.
        return data;
    }
}
