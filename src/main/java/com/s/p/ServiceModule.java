/*
 * Dagger module wiring the service chain: an Sdk and an ErrorReporter give As, As gives Build, and
 * Build with an ErrorReporter gives Billing. The hand-written factories call the shared INSTANCE
 * directly, and each provider is marked @Singleton.
 */
package com.s.p;

import com.s.r.Sdk;
import com.stripe.cots.aidlservice.As;
import com.stripe.cots.aidlservice.Billing;
import com.stripe.cots.aidlservice.Build;
import com.stripe.cots.aidlservice.Dashboard;
import com.stripe.sentry.http.ErrorReporter;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public final class ServiceModule {

    public static final ServiceModule INSTANCE = new ServiceModule();

    private ServiceModule() {
    }

    @Provides
    @Singleton
    public final Billing provideBilling(Build build, ErrorReporter errorReporter) {
        return new Billing(build, errorReporter);
    }

    @Provides
    @Singleton
    public final Build provideBuild(As aidlService) {
        return new Build(aidlService);
    }

    @Provides
    @Singleton
    public final As provideAidlService(Sdk sdk, ErrorReporter errorReporter) {
        // The Sdk must also be a Dashboard, or this cast throws ClassCastException.
        return new As((Dashboard) sdk, errorReporter);
    }
}
