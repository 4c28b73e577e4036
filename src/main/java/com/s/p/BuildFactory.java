/*
 * Dagger factory for Build: get asks the As provider for the service and wraps it through
 * ServiceModule.provideBuild; nothing is cached here, and a null from the module throws.
 */
package com.s.p;

import com.stripe.cots.aidlservice.As;
import com.stripe.cots.aidlservice.Build;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BuildFactory implements Factory {
    private final Provider<As> aidlServiceProvider;

    private BuildFactory(Provider<As> aidlServiceProvider) {
        this.aidlServiceProvider = aidlServiceProvider;
    }

    public static BuildFactory create(Provider<As> aidlServiceProvider) {
        return new BuildFactory(aidlServiceProvider);
    }

    @Override
    public final Object get() {
        As aidlService = aidlServiceProvider.get();
        return (Build) Preconditions.checkNotNullFromProvides(ServiceModule.INSTANCE.provideBuild(aidlService));
    }
}
