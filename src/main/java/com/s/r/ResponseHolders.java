/*
 * Two process-wide AtomicReference slots, empty until set; the accessors return the same reference
 * objects, so a value set through one caller is seen by every other.
 */
package com.s.r;

import java.util.concurrent.atomic.AtomicReference;

/** The two values kept from the last config download. */
public final class ResponseHolders {
    private static final AtomicReference<Object> FIRST = new AtomicReference<>();
    private static final AtomicReference<Object> SECOND = new AtomicReference<>();

    private ResponseHolders() {
    }

    public static AtomicReference<Object> first() {
        return FIRST;
    }

    public static AtomicReference<Object> second() {
        return SECOND;
    }
}
