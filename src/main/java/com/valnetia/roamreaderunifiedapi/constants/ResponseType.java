package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Kind of data an EMV command response carries.
 */
public enum ResponseType {
    UNKNOWN,
    CONTACT_AMOUNT_DOL,
    LIST_OF_AIDS,
    MAGNETIC_CARD_DATA,
    CONTACTLESS_RESPONSE_DOL,
    CONTACTLESS_ONLINE_DOL,
    CONTACT_QUICK_CHIP_RESPONSE_DOL,
    APPLE_VAS_RESPONSE,
    CONTACT_RESPONSE_DOL,
    CONTACT_ONLINE_DOL;
}
