// Stand-in for the payment-terminal SDK's jvmcore amount value (no registry serves it).
package com.stripe.jvmcore.currency;

import java.util.Objects;

/**
 * Equal only when the value and the currency code both match, and null codes match each other.
 */
public final class Amount {
    private final long value;
    private final String currencyCode;

    public Amount(long value, String currencyCode) {
        this.value = value;
        this.currencyCode = currencyCode;
    }

    public long getValue() {
        return value;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Amount && ((Amount) o).value == value && Objects.equals(((Amount) o).currencyCode, currencyCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, currencyCode);
    }

    @Override
    public String toString() {
        return "Amount(value=" + value + ", currencyCode=" + currencyCode + ")";
    }
}
