package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.LedSequence;

import java.util.List;

/**
 * Outcome of a Bluetooth pairing confirmed by the LED sequence shown on the reader.
 */
public interface LedPairingCallback {
    /**
     * The app answers through confirmationCallback: confirm, cancel, or ask for the sequence
     * again.
     */
    void confirmLedSequence(List<LedSequence> ledSequences, LedPairingConfirmationCallback confirmationCallback);

    void success();

    void fail();

    void canceled();

    void notSupported();
}
