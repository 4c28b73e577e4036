/*
 * The reader's remote key injection error codes; only NoError has a real code.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Remote key injection error reported by the reader.
 */
public enum RKIErrorCodes {
    NoError(0),
    Unknown(-1);

    private final int value;

    RKIErrorCodes(int value) {
        this.value = value;
    }

    /**
     * Compares exact values: 0 gives NoError, and -1 or any other value gives Unknown.
     */
    public static RKIErrorCodes getEnumValue(int value) {
        for (RKIErrorCodes code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return Unknown;
    }
}
