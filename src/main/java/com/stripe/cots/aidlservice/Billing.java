/*
 * Hands every bind the one binder that Build holds, whatever the Intent says, so all clients of
 * the bound service share one As instance.
 */
package com.stripe.cots.aidlservice;

import android.content.Intent;
import android.os.IBinder;

import com.stripe.sentry.http.ErrorReporter;

/** Answers the bound service's onBind with the binder. */
public final class Billing {
    private final Build build;
    private final ErrorReporter errorReporter;

    public Billing(Build build, ErrorReporter errorReporter) {
        this.build = build;
        this.errorReporter = errorReporter;
    }

    public IBinder onBind(Intent intent) {
        return build.getBinder();
    }
}
