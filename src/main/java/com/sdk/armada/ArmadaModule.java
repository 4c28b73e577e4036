/*
 * Dagger module that wires the Armada RPC stack. The base URL provider reads the current
 * environment and feeds a CrpcClient built over OkHttp. That client backs an ArmadaApi, and the
 * ArmadaApi backs a MobilePosConfigService whose work runs on the IO dispatcher. The request
 * context for every call comes from the Telemetry singleton.
 */
package com.sdk.armada;

import com.s.r.MobilePosConfigService;
import com.stripe.jvmcore.crpcclient.CrpcClient;
import com.stripe.jvmcore.dagger.Armada;
import com.stripe.jvmcore.environment.EnvironmentProvider;
import com.stripe.jvmcore.environment.dagger.ProdEnvironmentModule;
import com.stripe.jvmcore.logwriter.LogWriter;
import com.stripe.proto.api.armada.ArmadaApi;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import kotlinx.coroutines.Dispatchers;

import okhttp3.OkHttpClient;

@Module(
    includes = {
        ProdEnvironmentModule.class,
        Object.class
    }
)
public final class ArmadaModule {
  public static int marker = 0;
  // Encoded data from which the ArmadaApi implementation class name is derived.
  private static byte[] nameTable;
  public static final ArmadaModule INSTANCE;

  static {
    // initTables runs in the same static block before INSTANCE exists, so any factory reaching
    // INSTANCE also sees nameTable already assigned.
    initTables();
    INSTANCE = new ArmadaModule();
  }

  private ArmadaModule() {
  }

  @Provides
  @Armada
  public final CrpcClient.BaseUrlProvider provideBaseUrlProvider(EnvironmentProvider environmentProvider) {
    return new ArmadaBaseUrlProvider(environmentProvider);
  }

  @Provides
  @Armada
  public final CrpcClient provideCrpcClient(OkHttpClient okHttpClient,
      @Armada CrpcClient.BaseUrlProvider baseUrlProvider,
      CrpcClient.CrpcRequestContextProvider requestContextProvider,
      LogWriter logWriter) {
    // This binding carries no @Singleton, unlike the request context and ArmadaApi bindings, so
    // each injection point that asks for it gets a freshly built client.
    return new CrpcClient.Builder(okHttpClient, baseUrlProvider, requestContextProvider, logWriter).build();
  }

  @Provides
  @Singleton
  public final CrpcClient.CrpcRequestContextProvider provideRequestContextProvider() {
    return (CrpcClient.CrpcRequestContextProvider) Telemetry.INSTANCE;
  }

  @Provides
  @Singleton
  public final ArmadaApi provideArmadaApi(@Armada CrpcClient crpcClient) {
    try {
      try {
        // The implementation class is loaded reflectively from a name decoded out of nameTable.
        Object[] args = {crpcClient};
        byte[] table = nameTable;
        // The byte at index 15 sets the name's length (37 minus three times it), the first table
        // index to read (4 minus three times it) and the first byte's value (twice it plus 99).
        byte key = table[15];
        byte keyCopy = key;
        int length = 37 - key * 3;
        int index = 4 - keyCopy * 3;
        int value = keyCopy * 2 + 99;
        byte[] decoded = new byte[length];
        int position;
        if (table == null) {
          index++;
          position = 0;
          value = value - length + 2;
        } else {
          position = 0;
        }
        while (true) {
          // Each later byte is the previous byte minus the next table entry plus 2, read forward
          // from the start index.
          decoded[position] = (byte) value;
          if (++position == length) {
            // new String(bytes, 0) uses the high-byte constructor: each byte becomes a char with a
            // zero high byte, so no charset is involved. The loaded class must declare a
            // constructor taking exactly one CrpcClient.
            return (ArmadaApi) Class.forName(new String(decoded, 0)).getDeclaredConstructor(CrpcClient.class)
                .newInstance(args);
          }
          byte step = table[index];
          index++;
          value = value - step + 2;
        }
      } catch (Throwable e) {
        // Reflection wraps a constructor's exception in InvocationTargetException; rethrowing the
        // cause lets callers see the constructor's own exception type.
        Throwable cause = e.getCause();
        if (cause != null) {
          throw cause;
        }
        throw e;
      }
    } catch (Throwable thrown) {
      // sneakyThrow rethrows any Throwable, checked ones included, without wrapping and without a
      // throws clause.
      throw sneakyThrow(thrown);
    }
  }

  @Provides
  @Singleton
  public final MobilePosConfigService provideRepository(ArmadaApi armadaApi,
      CrpcClient.CrpcRequestContextProvider contextProvider) {
    // Passing Dispatchers.getIO() means the service's coroutine work runs on the pool meant for
    // blocking I/O, not on the caller's thread.
    return new MobilePosConfigService(armadaApi, contextProvider, Dispatchers.getIO());
  }

  static void initTables() {
    nameTable = new byte[] {};
    marker = 174;
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
