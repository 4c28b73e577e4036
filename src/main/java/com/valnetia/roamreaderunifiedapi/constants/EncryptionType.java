package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Card verification encryption; ordinal() goes on the wire.
 */
public enum EncryptionType {
    /**
     * None is 0, TDES 1 and AES 2; new constants go at the end.
     */
    None,
    TDES,
    AES;
}
