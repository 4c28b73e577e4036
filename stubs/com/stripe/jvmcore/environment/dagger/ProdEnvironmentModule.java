// Stand-in for the payment-terminal SDK's jvmcore environment module (no registry serves it).
package com.stripe.jvmcore.environment.dagger;

public final class ProdEnvironmentModule {
}
