package com.s.r;

import com.stripe.jvmcore.loggingmodels.ApplicationTraceResult;

/**
 * Trace result marked FAILURE when a throwable is given and SUCCESS when it is null, carrying the
 * throwable along.
 */
public final class ServiceTraceResult extends ApplicationTraceResult {
    public ServiceTraceResult(Throwable throwable) {
        super(throwable != null ? ApplicationTraceResult.ApplicationTraceOutcome.FAILURE : ApplicationTraceResult.ApplicationTraceOutcome.SUCCESS, throwable, null, null, 12, null);
    }
}
