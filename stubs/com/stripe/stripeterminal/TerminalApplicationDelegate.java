// Stand-in for Stripe Terminal's TerminalApplicationDelegate (com.stripe:stripeterminal, not on Maven Central): nothing to observe here.
package com.stripe.stripeterminal;

import android.app.Application;

public final class TerminalApplicationDelegate {
    private TerminalApplicationDelegate() {}

    public static void onCreate(Application application) {
    }

    public static void onTrimMemory(Application application, int level) {
    }
}
