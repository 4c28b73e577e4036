package com.sdk.armada;

import com.stripe.jvmcore.crpcclient.CrpcClient;
import com.stripe.jvmcore.environment.EnvironmentProvider;

/**
 * Supplies the Armada API URL of the current environment as the CRPC base URL.
 */
final class ArmadaBaseUrlProvider implements CrpcClient.BaseUrlProvider {
    private final EnvironmentProvider environmentProvider;

    public ArmadaBaseUrlProvider(EnvironmentProvider environmentProvider) {
        this.environmentProvider = environmentProvider;
    }

    @Override
    public final String getBaseUrl() {
        return environmentProvider.getEnvironment().getArmadaApiUrl();
    }
}
