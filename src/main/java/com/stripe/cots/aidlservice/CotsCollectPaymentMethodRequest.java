/*
 * Immutable amount and currency for a collection; the amount is a long and the currency a free
 * string, and neither is checked here.
 */
package com.stripe.cots.aidlservice;

public final class CotsCollectPaymentMethodRequest {
    private final long amount;
    private final String currency;

    public CotsCollectPaymentMethodRequest(long amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public long getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
