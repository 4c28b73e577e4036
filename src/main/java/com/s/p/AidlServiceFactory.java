/*
 * Dagger factory for the As service: each get call pulls an Sdk and an ErrorReporter from their
 * providers and passes them to ServiceModule.provideAidlService.
 * Preconditions.checkNotNullFromProvides throws if the module returns null, so get never hands
 * back null, and nothing is cached between calls.
 */
package com.s.p;

import com.s.r.Sdk;
import com.stripe.cots.aidlservice.As;
import com.stripe.sentry.http.ErrorReporter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AidlServiceFactory implements Factory {
    private final Provider<Sdk> sdkProvider;
    private final Provider<ErrorReporter> reporterProvider;

    private AidlServiceFactory(Provider<Sdk> sdkProvider, Provider<ErrorReporter> reporterProvider) {
        this.sdkProvider = sdkProvider;
        this.reporterProvider = reporterProvider;
    }

    public static AidlServiceFactory create(Provider<Sdk> sdkProvider, Provider<ErrorReporter> reporterProvider) {
        return new AidlServiceFactory(sdkProvider, reporterProvider);
    }

    @Override
    public final Object get() {
        Sdk sdk = sdkProvider.get();
        ErrorReporter reporter = reporterProvider.get();
        return (As) Preconditions.checkNotNullFromProvides(ServiceModule.INSTANCE.provideAidlService(sdk, reporter));
    }
}
