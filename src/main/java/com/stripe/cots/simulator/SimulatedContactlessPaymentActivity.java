package com.stripe.cots.simulator;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.s.ag.SimulatedPaymentBinding;
import com.s.r.ResultChannel;
import com.stripe.cots.R;
import com.stripe.cots.aidlservice.CotsContactlessResult;

/**
 * The payment screen of the simulated reader: it shows the amount, and its "simulate tap" button
 * stands for a card tap. Either button publishes the screen's result to the waiting payment call and
 * closes the screen.
 */
public final class SimulatedContactlessPaymentActivity extends Activity {
    /** The amount in minor units (long) and the currency code (String). */
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_CURRENCY = "currency";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SimulatedPaymentBinding binding = SimulatedPaymentBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        TextView amount = binding.getRoot().findViewById(R.id.amountTextView);
        // A missing amount shows as 0, and a missing currency shows the bare number.
        amount.setText(AmountText.format(getIntent().getLongExtra(EXTRA_AMOUNT, 0L), getIntent().getStringExtra(EXTRA_CURRENCY)));
        binding.simulateTapButton.setOnClickListener(new Billing(this));
        binding.cancelBinding.cancelButton.setOnClickListener(new Build(this));
    }

    private void simulateTap() {
        // In the simulator a tap always succeeds.
        finishWith(CotsContactlessResult.ContactlessOutcome.SUCCESS);
    }

    private void cancel() {
        // Cancelling reports CANCELED to the waiting payment call.
        finishWith(CotsContactlessResult.ContactlessOutcome.CANCELED);
    }

    private void finishWith(CotsContactlessResult.ContactlessOutcome outcome) {
        // Publishes before finishing, so the result is already out when the screen closes.
        ResultChannel.publish(new CotsContactlessResult(outcome, "", "", ""));
        finish();
    }

    /**
     * Lets other classes of the package run the private simulateTap.
     */
    static void access$9800(SimulatedContactlessPaymentActivity activity) {
        activity.simulateTap();
    }

    /**
     * Lets other classes of the package run the private cancel.
     */
    static void access$8800(SimulatedContactlessPaymentActivity activity) {
        activity.cancel();
    }
}
