/*
 * Dagger factory with no inputs that returns ArmadaModule's request context provider. Its single
 * shared instance is created lazily by the holder class the first time getInstance is called, with
 * the JVM's class initialisation guarding against two threads creating it.
 */
package com.sdk.armada;

import com.stripe.jvmcore.crpcclient.CrpcClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RequestContextProviderFactory implements Factory {
  @Override
  public final Object get() {
    return (CrpcClient.CrpcRequestContextProvider) Preconditions.checkNotNullFromProvides(
        ArmadaModule.INSTANCE.provideRequestContextProvider());
  }

  public static RequestContextProviderFactory getInstance() {
    return InstanceHolder.INSTANCE;
  }

  static final class InstanceHolder {
    private static final RequestContextProviderFactory INSTANCE = new RequestContextProviderFactory();
  }
}
