package com.sdk.runtime;

import com.stripe.jvmcore.hardware.emv.ApplicationId;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The server-config walk's target and name table. Neither is in this tree, so the walk is not
 * ready and callers fall back to an empty list.
 */
public final class ReflectionSupport {
    public static final AtomicReference<Object> target = new AtomicReference<>();
    public static final int[] table = {};
    /**
     * An immutable empty list: adding to it throws UnsupportedOperationException.
     */
    public static final List<ApplicationId> fallbackApplicationIds = Collections.emptyList();

    private ReflectionSupport() {
    }

    public static boolean isReady() {
        // Constant false, whatever target and table hold.
        return false;
    }

    /**
     * Always throws; out is left unchanged.
     */
    public static void decode(int first, short second, byte third, Object[] out) {
        throw new UnsupportedOperationException("name table not in this tree");
    }
}
