package com.s.r;

import com.stripe.jvmcore.loggingmodels.ApplicationTrace;

/**
 * Application trace with the service name fixed to CotsService; callers supply only params.
 */
public final class ServiceTrace extends ApplicationTrace {
    public ServiceTrace(String params) {
        super("CotsService", params, null, 4, null);
    }
}
