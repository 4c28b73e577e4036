/*
 * Two one-byte EMV tags, 4F and 87, whose bytes are handed out only as copies.
 */
package com.sdk.emv;

/** EMV tags used in application selection. */
public enum EmvTag {
    APPLICATION_ID(new byte[]{0x4F}),
    PRIORITY_INDICATOR(new byte[]{(byte) 0x87});

    private final byte[] bytes;

    EmvTag(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
