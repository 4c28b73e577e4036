/*
 * Keeps the reply bytes as a private copy, with null stored as an empty array, and renders them as
 * hex text in toString.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

/**
 * The reader's key mapping reply, kept as received.
 */
public class KeyMappingInfo {
    private final byte[] data;

    public KeyMappingInfo(byte[] data) {
        this.data = data == null ? new byte[0] : data.clone();
    }

    @Override
    public String toString() {
        return ByteUtils.byteArray2HexString(data);
    }
}
