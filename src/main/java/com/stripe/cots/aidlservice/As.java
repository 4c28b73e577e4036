/*
 * The binder registers itself under DESCRIPTOR when it is built, so a local lookup with that
 * string gets this object back. Each of the five Dashboard calls passes its request unchanged to
 * the wrapped Dashboard and returns its response untouched. A RuntimeException from the wrapped
 * call goes to the ErrorReporter first and is then rethrown as the same object.
 */
package com.stripe.cots.aidlservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.stripe.sentry.http.ErrorReporter;

/**
 * The service's binder: in-process clients get it back from queryLocalInterface and call the
 * Dashboard methods on it; each call goes to the Dashboard, and a failure is reported, then rethrown.
 */
public final class As extends Binder implements Dashboard, IInterface {
    public static final String DESCRIPTOR = "com.stripe.cots.aidlservice.Dashboard";

    private final Dashboard dashboard;
    private final ErrorReporter errorReporter;

    public As(Dashboard dashboard, ErrorReporter errorReporter) {
        this.dashboard = dashboard;
        this.errorReporter = errorReporter;
        // Registering here, in the constructor, is what makes queryLocalInterface(DESCRIPTOR)
        // return this object; without it, in-process lookups get null.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Returns the exception it was given so callers can write throw report(e), keeping the
     * original type and stack trace.
     */
    private RuntimeException report(RuntimeException e) {
        errorReporter.reportException(e);
        return e;
    }

    @Override
    public CotsDiscoverReaderResponse Dashboard(CotsDiscoverReaderRequest request) {
        try {
            return dashboard.Dashboard(request);
        } catch (RuntimeException e) {
            throw report(e);
        }
    }

    @Override
    public CotsActivateReaderResponse As(CotsActivateReaderRequest request) {
        try {
            return dashboard.As(request);
        } catch (RuntimeException e) {
            throw report(e);
        }
    }

    @Override
    public CotsDisconnectReaderResponse Build(CotsDisconnectReaderRequest request) {
        try {
            return dashboard.Build(request);
        } catch (RuntimeException e) {
            throw report(e);
        }
    }

    @Override
    public CotsCollectPaymentMethodResponse Dashboard(CotsCollectPaymentMethodRequest request) {
        try {
            return dashboard.Dashboard(request);
        } catch (RuntimeException e) {
            throw report(e);
        }
    }

    @Override
    public CotsCancelCollectPaymentMethodResponse As(CotsCancelCollectPaymentMethodRequest request) {
        try {
            return dashboard.As(request);
        } catch (RuntimeException e) {
            throw report(e);
        }
    }
}
