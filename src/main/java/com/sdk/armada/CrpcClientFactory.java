/*
 * Dagger factory for CrpcClient. get() resolves four dependencies in order: the OkHttpClient, the
 * base URL provider, the request context provider and the log writer. It passes them to
 * provideCrpcClient, which builds a new client on every call, and checkNotNullFromProvides rejects
 * a null result.
 */
package com.sdk.armada;

import com.stripe.jvmcore.crpcclient.CrpcClient;
import com.stripe.jvmcore.logwriter.LogWriter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class CrpcClientFactory implements Factory {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<CrpcClient.BaseUrlProvider> baseUrlProvider;

  private final Provider<CrpcClient.CrpcRequestContextProvider> requestContextProvider;

  private final Provider<LogWriter> logWriterProvider;

  private CrpcClientFactory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<CrpcClient.BaseUrlProvider> baseUrlProvider,
      Provider<CrpcClient.CrpcRequestContextProvider> requestContextProvider,
      Provider<LogWriter> logWriterProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.baseUrlProvider = baseUrlProvider;
    this.requestContextProvider = requestContextProvider;
    this.logWriterProvider = logWriterProvider;
  }

  @Override
  public final Object get() {
    // Java evaluates the arguments left to right, so if an earlier provider throws, the later
    // providers are never asked.
    return (CrpcClient) Preconditions.checkNotNullFromProvides(ArmadaModule.INSTANCE.provideCrpcClient(
        okHttpClientProvider.get(), baseUrlProvider.get(), requestContextProvider.get(), logWriterProvider.get()));
  }

  public static CrpcClientFactory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<CrpcClient.BaseUrlProvider> baseUrlProvider,
      Provider<CrpcClient.CrpcRequestContextProvider> requestContextProvider,
      Provider<LogWriter> logWriterProvider) {
    // The constructor is private, so this static method is the only way to obtain the factory.
    return new CrpcClientFactory(okHttpClientProvider, baseUrlProvider, requestContextProvider, logWriterProvider);
  }
}
