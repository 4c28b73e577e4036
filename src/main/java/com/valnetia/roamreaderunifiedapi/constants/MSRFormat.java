package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Magnetic stripe response format; ordinal() goes on the wire.
 */
public enum MSRFormat {
    /**
     * Default is 0 and Extended 1 on the wire; keep the order.
     */
    Default,
    Extended;
}
