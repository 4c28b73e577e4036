package com.stripe.cots.common;

/**
 * Errors the reader service reports to its client. The members that callers reach by name are
 * looked up through hidden names, so only the message is declared here.
 */
public enum CotsError {
    /**
     * Messages differ from names; CotsService sends NONE's message with NONE. Names must stay
     * matched to CotsReader.CotsError.
     */
    NONE("No error."),
    ATTESTATION_DEVICE_TAMPERED("The device failed attestation."),
    ATTESTATION_API_CONNECTION_ERROR("The attestation service could not be reached."),
    ATTESTATION_SERVER_ERROR("The attestation service failed."),
    ATTESTATION_API_RESPONSE_DECODING("The attestation response could not be read."),
    UNEXPECTED_ERROR("Unexpected error.");

    private final String message;

    CotsError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
