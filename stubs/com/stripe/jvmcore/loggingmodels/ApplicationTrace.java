// Stand-in for the payment-terminal SDK's jvmcore trace model (no registry serves it).
package com.stripe.jvmcore.loggingmodels;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class ApplicationTrace {
    private final String service;
    private final String params;

    public ApplicationTrace(String service, String params, Object extra, int mask, DefaultConstructorMarker marker) {
        this.service = service;
        this.params = params;
    }

    @Override
    public String toString() {
        return service + ":" + params;
    }
}
