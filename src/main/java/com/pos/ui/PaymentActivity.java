package com.pos.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.s.ag.BottomBinding;
import com.s.ag.DefaultBinding;
import com.s.ag.TopBinding;
import com.s.r.ResultChannel;
import com.stripe.cots.aidlservice.CotsContactlessResult;
import com.stripe.cots.simulator.AmountText;

import java.util.Currency;
import java.util.Locale;

/**
 * The tap-zone payment screen the reader service starts for a payment. The service names its
 * extras by hidden keys, so the amount is the long extra and the currency the string extra that is
 * a currency code in either case (not EXTRA_TAP_ZONE: "top" is one too). EXTRA_TAP_ZONE ("top" or
 * "bottom") puts the tap zone where the device's antenna is; without it the default layout is used.
 * Cancel (or back) publishes a cancelled result to the waiting payment call and closes the screen.
 */
public final class PaymentActivity extends Activity {
    public static final String EXTRA_TAP_ZONE = "tap_zone";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        // Null, a missing extra or any value other than "top" and "bottom" picks the default
        // layout.
        String zone = getIntent().getStringExtra(EXTRA_TAP_ZONE);
        View root;
        TextView amountView;
        Button cancelButton;
        if ("top".equals(zone)) {
            // No parent and no attach: setContentView below attaches the root once a branch has
            // set it.
            TopBinding binding = TopBinding.inflate(inflater, null, false);
            root = binding.getRoot();
            amountView = binding.transactionView.amountTextView;
            cancelButton = binding.cancelBinding.cancelButton;
        } else if ("bottom".equals(zone)) {
            BottomBinding binding = BottomBinding.inflate(inflater, null, false);
            root = binding.getRoot();
            amountView = binding.transactionBinding.amountTextView;
            cancelButton = binding.cancelBinding.cancelButton;
        } else {
            DefaultBinding binding = DefaultBinding.inflate(inflater, null, false);
            root = binding.getRoot();
            amountView = binding.transactionView.amountTextView;
            cancelButton = binding.cancelBinding.cancelButton;
        }
        setContentView(root);
        // With no matching extras the amount stays 0 and the currency null, and both go to
        // AmountText.format unchanged.
        long amount = 0L;
        String currency = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each Long extra overwrites amount and each currency-like string overwrites currency,
            // so with several the last in key-set order wins.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof Long) {
                    amount = (Long) value;
                } else if (value instanceof String && !EXTRA_TAP_ZONE.equals(key) && isCurrency((String) value)) {
                    currency = (String) value;
                }
            }
        }
        amountView.setText(AmountText.format(amount, currency));
        cancelButton.setOnClickListener(view -> cancel());
    }

    /** Leaving the screen cancels too, so the payment call never waits for a screen that is gone. */
    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        // Published before finish, with empty detail texts.
        ResultChannel.publish(new CotsContactlessResult(CotsContactlessResult.ContactlessOutcome.CANCELED, "", "", ""));
        finish();
    }

    private static boolean isCurrency(String code) {
        try {
            // Locale.ROOT upper-casing lets "usd" match regardless of device locale; an unknown
            // code throws and yields false.
            Currency.getInstance(code.toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
