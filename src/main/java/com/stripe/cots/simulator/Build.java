/*
 * Click listener that hands every tap on its view to the activity's static helper access$8800.
 */
package com.stripe.cots.simulator;

import android.view.View;

final class Build implements View.OnClickListener {
    /**
     * Kept for this listener's lifetime, so the activity stays reachable while a view holds the
     * listener.
     */
    private final SimulatedContactlessPaymentActivity activity;

    public Build(SimulatedContactlessPaymentActivity simulatedContactlessPaymentActivity) {
        this.activity = simulatedContactlessPaymentActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SimulatedContactlessPaymentActivity.access$8800(this.activity);
    }
}
