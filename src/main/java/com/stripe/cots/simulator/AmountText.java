package com.stripe.cots.simulator;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

/** Formats an amount in minor units with its currency, e.g. 1250 EUR (or eur) gives "12.50 EUR". */
public final class AmountText {
    private AmountText() {
    }

    public static String format(long minorUnits, String currencyCode) {
        if (currencyCode == null) {
            // Without a currency only the bare minor units are shown, e.g. 1250 gives "1250".
            return Long.toString(minorUnits);
        }
        // Currency.getInstance needs the upper-case ISO code.
        currencyCode = currencyCode.toUpperCase(Locale.ROOT);
        // An unknown code throws IllegalArgumentException. A pseudo-currency reports -1 digits,
        // which is clamped to 0.
        int digits = Math.max(Currency.getInstance(currencyCode).getDefaultFractionDigits(), 0);
        return BigDecimal.valueOf(minorUnits, digits).toPlainString() + " " + currencyCode;
    }
}
