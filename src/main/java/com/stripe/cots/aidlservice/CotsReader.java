package com.stripe.cots.aidlservice;

/** A reader as the client sees it: serial, error and message. */
public final class CotsReader {
    private final String serial;
    private final CotsError error;
    private final String message;

    /**
     * The message is held apart from error, so it need not match that error's text.
     */
    public CotsReader(String serial, CotsError error, String message) {
        this.serial = serial;
        this.error = error;
        this.message = message;
    }

    /** The client's copy of the service's error codes (same names). */
    public enum CotsError {
        NONE, ATTESTATION_DEVICE_TAMPERED, ATTESTATION_API_CONNECTION_ERROR, ATTESTATION_SERVER_ERROR,
        ATTESTATION_API_RESPONSE_DECODING, UNEXPECTED_ERROR
    }
}
