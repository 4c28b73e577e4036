/*
 * Dagger factory for MobilePosConfigService. On each get() it pulls an ArmadaApi first and then a
 * request context provider from the injected providers, passes both to ArmadaModule's
 * provideRepository, and fails through checkNotNullFromProvides if the result is null. The factory
 * caches nothing, so any reuse comes from the scope on the module binding.
 */
package com.sdk.armada;

import com.s.r.MobilePosConfigService;
import com.stripe.jvmcore.crpcclient.CrpcClient;
import com.stripe.proto.api.armada.ArmadaApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ArmadaServiceFactory implements Factory {
  private final Provider<ArmadaApi> armadaApiProvider;

  private final Provider<CrpcClient.CrpcRequestContextProvider> contextProvider;

  private ArmadaServiceFactory(Provider<ArmadaApi> armadaApiProvider,
      Provider<CrpcClient.CrpcRequestContextProvider> contextProvider) {
    this.armadaApiProvider = armadaApiProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public final Object get() {
    return (MobilePosConfigService) Preconditions.checkNotNullFromProvides(
        ArmadaModule.INSTANCE.provideRepository(armadaApiProvider.get(), contextProvider.get()));
  }

  public static ArmadaServiceFactory create(Provider<ArmadaApi> armadaApiProvider,
      Provider<CrpcClient.CrpcRequestContextProvider> contextProvider) {
    return new ArmadaServiceFactory(armadaApiProvider, contextProvider);
  }
}
