/*
 * Wraps the reader it is given, which is fixed at construction.
 */
package com.stripe.cots.aidlservice;

public final class CotsDiscoverReaderResponse {
    private final CotsReader reader;

    public CotsDiscoverReaderResponse(CotsReader reader) {
        this.reader = reader;
    }
}
