package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Physical link to a reader.
 */
public enum CommunicationType {
    AudioJack,
    Bluetooth,
    Usb,
    /**
     * UNKNOWN covers a link that is none of the three above.
     */
    UNKNOWN;
}
