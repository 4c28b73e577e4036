/*
 * Wraps the contactless result it is given, which is fixed at construction.
 */
package com.stripe.cots.aidlservice;

public final class CotsCollectPaymentMethodResponse {
    private final CotsContactlessResult result;

    public CotsCollectPaymentMethodResponse(CotsContactlessResult result) {
        this.result = result;
    }
}
