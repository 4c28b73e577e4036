/*
 * Dagger component, scoped as a singleton, whose provision methods hand out shared objects from
 * one graph; callers build it once and pull dependencies through these accessors.
 */
package com.sdk.di;

import com.s.ad.BillingClient;
import com.sdk.logging.CotsEventLogger;
import com.sdk.services.CoreService;
import com.stripe.sentry.http.ErrorReporter;

import dagger.Component;

import javax.inject.Singleton;

/**
 * Dagger component that exposes the shared singletons.
 */
@Component(modules = {Object.class, Object.class})
@Singleton
public interface AppComponent {

    Object dashboardObject();

    CoreService getCoreService();

    ErrorReporter errorReporter();

    BillingClient billingClient();

    // Returns the event logger, whatever the accessor name suggests.
    CotsEventLogger session();
}
