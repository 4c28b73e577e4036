package com.valnetia.roamreaderunifiedapi.constants;

/**
 * EMV response format; ordinal() goes on the wire.
 */
public enum EMVFormat {
    /**
     * DOL is 0 and TLV 1; inserting a constant above shifts both.
     */
    DOL,
    TLV;
}
