package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Outcome of a Bluetooth pairing set up over the audio jack.
 */
public interface AudioJackPairingListener {
    /**
     * Receives the reader's passkey and the mobile's key for this pairing.
     */
    void onPairConfirmation(String readerPasskey, String mobileKey);

    void onPairSucceeded();

    void onPairFailed();
}
