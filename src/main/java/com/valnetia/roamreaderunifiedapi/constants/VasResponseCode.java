/*
 * Apple VAS result bytes, each constant holding its byte.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Result byte of an Apple VAS response.
 */
public enum VasResponseCode {
    Success((byte) 0x00),
    UserCancelled((byte) 0x01),
    DataNotFound((byte) 0x02),
    Unknown((byte) 0xFF);

    private final byte code;

    VasResponseCode(byte code) {
        this.code = code;
    }

    /**
     * Compares whole bytes. (byte) 0xFF is -1 and matches Unknown, and any byte without a constant
     * also gives Unknown.
     */
    public static VasResponseCode getEnum(byte code) {
        for (VasResponseCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return Unknown;
    }
}
