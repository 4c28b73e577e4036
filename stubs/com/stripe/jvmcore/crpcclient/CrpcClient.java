// Stand-in for the payment-terminal SDK's jvmcore CRPC client (no registry serves it).
package com.stripe.jvmcore.crpcclient;

import com.stripe.jvmcore.logwriter.LogWriter;
import com.stripe.proto.model.common.DeviceInfo;

import okhttp3.OkHttpClient;

/**
 * Builder ignores all four arguments, and build returns a client with no methods.
 */
public class CrpcClient {
    public interface BaseUrlProvider {
        String getBaseUrl();
    }

    public interface CrpcRequestContextProvider {
        DeviceInfo getDeviceInfo();
    }

    public static final class Builder {
        public Builder(OkHttpClient client, BaseUrlProvider baseUrlProvider, CrpcRequestContextProvider contextProvider, LogWriter logWriter) {
        }

        public CrpcClient build() {
            return new CrpcClient();
        }
    }
}
