package com.sdk.config;

import static org.junit.Assert.assertThrows;

import com.stripe.jvmcore.currency.Amount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountryAmountConfigTest {
    /** The label's class is looked up by a hidden name, so no config can be made here. */
    @Test
    public void constructionStopsAtTheHiddenLabelClass() {
        UnsupportedOperationException stop = assertThrows(UnsupportedOperationException.class,
                () -> new CountryAmountConfig(new Amount(500L, "usd"), "US"));
        org.junit.Assert.assertEquals("com.sdk.loader.ClassResolver", stop.getStackTrace()[0].getClassName());
    }
}
