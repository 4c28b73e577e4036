// Stand-in for the payment-terminal SDK's crash reporter (no registry serves it): reports nowhere.
package com.stripe.sentry.http;

public class ErrorReporter {
    public void reportException(Throwable error) {
    }
}
