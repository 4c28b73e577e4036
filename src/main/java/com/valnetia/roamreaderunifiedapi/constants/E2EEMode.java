package com.valnetia.roamreaderunifiedapi.constants;

/**
 * End-to-end encryption mode; ordinal() goes on the wire.
 */
public enum E2EEMode {
    /**
     * Keep this order: Disabled is 0 and Enabled 1 on the wire.
     */
    Disabled,
    Enabled;
}
