package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Firmware part whose checksum is read.
 */
public enum FirmwareChecksumType {
    StaticSoftware,
    DynamicConfiguration;
}
