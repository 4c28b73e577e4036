package com.valnetia.roamreaderunifiedapi.constants;

/**
 * PAN encryption type; value goes on the wire.
 */
public enum EndPanEncryptionType {
    /**
     * Values are explicit, so reordering the constants does not change the wire.
     */
    None(0),
    TDES(1),
    AES(2);

    public final int value;

    EndPanEncryptionType(int value) {
        this.value = value;
    }
}
