package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Firmware part whose version is read or written.
 */
public enum FirmwareComponentType {
    /**
     * Overall has no counterpart in FirmwareChecksumType.
     */
    Overall,
    StaticSoftware,
    DynamicConfiguration;
}
