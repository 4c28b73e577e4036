package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Format of a tag's value.
 */
public enum ValueFormat {
    /**
     * Used as Parameter's per-tag format; BINARY is also the default for untagged parameters.
     */
    BINARY,
    NUMERIC,
    COMPRESSED_NUMERIC,
    ALPHABETIC,
    ALPHANUMERIC,
    ALPHANUMERIC_SPECIALCHARACTERS;
}
