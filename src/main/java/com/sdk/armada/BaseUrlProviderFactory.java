/*
 * Dagger factory that, on each get(), fetches an EnvironmentProvider and wraps it through
 * provideBaseUrlProvider. The wrapper asks for the environment on every getBaseUrl call, so a
 * later environment change affects URLs resolved after it.
 */
package com.sdk.armada;

import com.stripe.jvmcore.crpcclient.CrpcClient;
import com.stripe.jvmcore.environment.EnvironmentProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BaseUrlProviderFactory implements Factory {
  private final Provider<EnvironmentProvider> environmentProvider;

  private BaseUrlProviderFactory(Provider<EnvironmentProvider> environmentProvider) {
    this.environmentProvider = environmentProvider;
  }

  @Override
  public final Object get() {
    return (CrpcClient.BaseUrlProvider) Preconditions.checkNotNullFromProvides(
        ArmadaModule.INSTANCE.provideBaseUrlProvider(environmentProvider.get()));
  }

  public static BaseUrlProviderFactory create(Provider<EnvironmentProvider> environmentProvider) {
    return new BaseUrlProviderFactory(environmentProvider);
  }
}
