/*
 * Click listener that hands every tap on its view to the activity's static helper access$9800.
 */
package com.stripe.cots.simulator;

import android.view.View;

final class Billing implements View.OnClickListener {
    /**
     * Kept for this listener's lifetime, so the activity stays reachable while a view holds the
     * listener.
     */
    private final SimulatedContactlessPaymentActivity activity;

    public Billing(SimulatedContactlessPaymentActivity simulatedContactlessPaymentActivity) {
        this.activity = simulatedContactlessPaymentActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SimulatedContactlessPaymentActivity.access$9800(this.activity);
    }
}
