package com.stripe.cots.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.s.r.ResultChannel;
import com.s.r.Results;
import com.stripe.cots.R;
import com.stripe.cots.aidlservice.CotsContactlessResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SimulatedContactlessPaymentActivityTest {
    private static ActivityController<SimulatedContactlessPaymentActivity> start(String currency) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimulatedContactlessPaymentActivity.class)
                .putExtra(SimulatedContactlessPaymentActivity.EXTRA_AMOUNT, 1250L)
                .putExtra(SimulatedContactlessPaymentActivity.EXTRA_CURRENCY, currency);
        ResultChannel.clear();
        return Robolectric.buildActivity(SimulatedContactlessPaymentActivity.class, intent).setup();
    }

    @Test
    public void simulateTapPublishesSuccessAndCancelPublishesCanceled() throws Exception {
        SimulatedContactlessPaymentActivity activity = start("EUR").get();
        assertEquals("12.50 EUR", ((TextView) activity.findViewById(R.id.amountTextView)).getText().toString());
        ((Button) activity.findViewById(R.id.simulate_tap_button)).performClick();
        assertEquals(CotsContactlessResult.ContactlessOutcome.SUCCESS, ((CotsContactlessResult) Results.await()).getOutcome());
        assertTrue(activity.isFinishing());

        // The request's code comes in lower case as well.
        activity = start("usd").get();
        assertEquals("12.50 USD", ((TextView) activity.findViewById(R.id.amountTextView)).getText().toString());
        ((Button) activity.findViewById(R.id.cancelButton)).performClick();
        assertEquals(CotsContactlessResult.ContactlessOutcome.CANCELED, ((CotsContactlessResult) Results.await()).getOutcome());
        assertTrue(activity.isFinishing());
    }
}
