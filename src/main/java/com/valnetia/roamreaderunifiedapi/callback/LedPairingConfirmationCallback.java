package com.valnetia.roamreaderunifiedapi.callback;

/**
 * The app's answer to a shown LED sequence.
 */
public interface LedPairingConfirmationCallback {
    /**
     * Lets the user see the sequence again instead of confirming or cancelling.
     */
    void restartLedPairingSequence();

    void confirm();

    void cancel();
}
