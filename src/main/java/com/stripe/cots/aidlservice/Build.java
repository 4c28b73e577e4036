package com.stripe.cots.aidlservice;

import android.os.IBinder;

/** Holds the service's binder for the bound service. */
public final class Build {
    private final As aidlService;

    public Build(As aidlService) {
        this.aidlService = aidlService;
    }

    public IBinder getBinder() {
        // As extends Binder, so the service object itself is the binder.
        return aidlService;
    }
}
