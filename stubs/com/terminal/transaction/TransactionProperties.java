// Stand-in for the contactless kernel's transaction properties (outside code, not served).
package com.terminal.transaction;

import com.neovisionaries.i18n.CurrencyCode;

/**
 * Holds only an amount and a country code, and the amount's currency is a CurrencyCode rather than
 * a string.
 */
public final class TransactionProperties {
    private final Amount amount;
    private final String countryCode;

    public TransactionProperties(long value, CurrencyCode currency, String countryCode) {
        this.amount = new Amount(value, currency);
        this.countryCode = countryCode;
    }

    public Amount getAmount() {
        return amount;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public static final class Amount {
        private final long value;
        private final CurrencyCode currency;

        Amount(long value, CurrencyCode currency) {
            this.value = value;
            this.currency = currency;
        }

        public long getValue() {
            return value;
        }

        public CurrencyCode getCurrency() {
            return currency;
        }
    }
}
