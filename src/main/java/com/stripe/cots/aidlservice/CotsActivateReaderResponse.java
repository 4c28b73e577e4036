/*
 * Holds the reader given to it at construction; it is fixed after that.
 */
package com.stripe.cots.aidlservice;

public final class CotsActivateReaderResponse {
    private final CotsReader reader;

    public CotsActivateReaderResponse(CotsReader reader) {
        this.reader = reader;
    }
}
