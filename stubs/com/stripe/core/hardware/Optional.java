// Stand-in for the payment-terminal SDK's core Optional (no registry serves it).
package com.stripe.core.hardware;

public final class Optional<T> {
    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public static <T> Optional<T> absent() {
        return new Optional<>(null);
    }

    public T getOrNull() {
        return value;
    }
}
