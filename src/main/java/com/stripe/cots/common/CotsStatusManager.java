package com.stripe.cots.common;

/** Receives reader status changes from the service. */
public interface CotsStatusManager {
    /**
     * The service calls this when the reader connection ends unexpectedly.
     */
    void unexpectedDisconnect();
}
