package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Character set of text sent to a reader display.
 */
public enum DisplayTextCharset {
    Default,
    EMVL2,
    UTF8,
    EMVL9;
}
