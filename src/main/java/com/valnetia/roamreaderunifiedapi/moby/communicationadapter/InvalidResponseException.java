/*
 * Checked exception carrying only a message, thrown by MobyResponse when the raw response bytes
 * cannot be split.
 */
package com.valnetia.roamreaderunifiedapi.moby.communicationadapter;

final class InvalidResponseException extends Exception {
    InvalidResponseException(String message) {
        super(message);
    }
}
