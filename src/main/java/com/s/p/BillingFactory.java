/*
 * Dagger factory for Billing: get fetches a Build and an ErrorReporter from the providers given to
 * create and passes them to ServiceModule.provideBilling. This factory keeps no cached result, so
 * each get call runs the module method again. A null from the module throws instead of being
 * returned.
 */
package com.s.p;

import com.stripe.cots.aidlservice.Billing;
import com.stripe.cots.aidlservice.Build;
import com.stripe.sentry.http.ErrorReporter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BillingFactory implements Factory {
    private final Provider<Build> buildProvider;
    private final Provider<ErrorReporter> reporterProvider;

    private BillingFactory(Provider<Build> buildProvider, Provider<ErrorReporter> reporterProvider) {
        this.buildProvider = buildProvider;
        this.reporterProvider = reporterProvider;
    }

    public static BillingFactory create(Provider<Build> buildProvider, Provider<ErrorReporter> reporterProvider) {
        return new BillingFactory(buildProvider, reporterProvider);
    }

    @Override
    public final Object get() {
        Build build = buildProvider.get();
        ErrorReporter reporter = reporterProvider.get();
        return (Billing) Preconditions.checkNotNullFromProvides(ServiceModule.INSTANCE.provideBilling(build, reporter));
    }
}
