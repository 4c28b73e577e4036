package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Session key usage; ordinal() goes on the wire.
 */
public enum KeyUsage {
    /**
     * Unknown is 0 on the wire; the usable kinds start at 1.
     */
    Unknown,
    DataEncryption,
    PinEncryption,
    MacGeneration;
}
