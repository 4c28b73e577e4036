/*
 * The reader's Bluetooth pairing modes, each with a numeric value and a codePinManagement flag
 * that is true only for PinCode.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Bluetooth pairing mode of the reader.
 */
public enum PairingBluetoothMode {
    JustWorks(0, false),
    PinCode(1, true);

    public final int value;
    public final boolean codePinManagement;

    PairingBluetoothMode(int value, boolean codePinManagement) {
        this.value = value;
        this.codePinManagement = codePinManagement;
    }
}
