// Stand-in for the payment-terminal SDK's jvmcore trace result model (no registry serves it).
package com.stripe.jvmcore.loggingmodels;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class ApplicationTraceResult {
    private final ApplicationTraceOutcome outcome;

    public ApplicationTraceResult(ApplicationTraceOutcome outcome, Throwable error, Object first, Object second, int mask, DefaultConstructorMarker marker) {
        this.outcome = outcome;
    }

    @Override
    public String toString() {
        return outcome.name();
    }

    public enum ApplicationTraceOutcome {
        SUCCESS, FAILURE
    }
}
