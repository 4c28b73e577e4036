package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Card slot or field a command addresses.
 */
public enum PaymentInterface {
    /**
     * The _ISO constants are separate values, not modifiers of ICC and SAM.
     */
    ICC,
    SAM,
    RF,
    MifareRF,
    ICC_ISO,
    SAM_ISO;
}
