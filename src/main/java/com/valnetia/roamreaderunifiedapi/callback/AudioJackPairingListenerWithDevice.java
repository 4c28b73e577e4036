/*
 * Audio-jack pairing callbacks that pass the Device with the confirmation keys and on success; the
 * failure callback carries no device.
 */
package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Like AudioJackPairingListener, with the paired device.
 */
public interface AudioJackPairingListenerWithDevice {
    void onPairConfirmation(String readerPasskey, String mobileKey, Device device);

    void onPairSucceeded(Device device);

    void onPairFailed();
}
