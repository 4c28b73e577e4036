/*
 * Dagger factory that, on each get(), takes a CrpcClient from its provider, hands it to
 * ArmadaModule's provideArmadaApi and rejects a null result; it keeps no instance itself, and the
 * static create is the only way to build one.
 */
package com.sdk.armada;

import com.stripe.jvmcore.crpcclient.CrpcClient;
import com.stripe.proto.api.armada.ArmadaApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ArmadaApiFactory implements Factory {
  private final Provider<CrpcClient> crpcClientProvider;

  private ArmadaApiFactory(Provider<CrpcClient> crpcClientProvider) {
    this.crpcClientProvider = crpcClientProvider;
  }

  @Override
  public final Object get() {
    return (ArmadaApi) Preconditions.checkNotNullFromProvides(
        ArmadaModule.INSTANCE.provideArmadaApi(crpcClientProvider.get()));
  }

  public static ArmadaApiFactory create(Provider<CrpcClient> crpcClientProvider) {
    return new ArmadaApiFactory(crpcClientProvider);
  }
}
