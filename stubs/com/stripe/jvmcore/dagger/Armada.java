// Stand-in for the payment-terminal SDK's jvmcore dagger qualifier (no registry serves it).
package com.stripe.jvmcore.dagger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface Armada {
}
