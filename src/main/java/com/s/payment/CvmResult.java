package com.s.payment;

/** Cardholder verification result with the code written into the result tag. */
public enum CvmResult {
    /**
     * Codes are fixed bytes, 0 to 3; reordering the constants does not change them.
     */
    CVM_NOT_REQUIRED((byte) 0),
    SIGNATURE((byte) 1),
    ONLINE_PIN((byte) 2),
    CVM_DECLINED((byte) 3);

    private final byte code;

    CvmResult(byte code) {
        this.code = code;
    }

    public byte code() {
        return code;
    }
}
