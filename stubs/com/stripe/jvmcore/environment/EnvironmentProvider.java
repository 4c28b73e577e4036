// Stand-in for the payment-terminal SDK's jvmcore environment provider (no registry serves it).
package com.stripe.jvmcore.environment;

public interface EnvironmentProvider {
    Environment getEnvironment();

    interface Environment {
        String getArmadaApiUrl();
    }
}
