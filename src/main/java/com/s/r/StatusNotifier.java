package com.s.r;

import com.stripe.cots.common.CotsStatusManager;

/** Sends a status action to a status manager. */
public final class StatusNotifier {
    private StatusNotifier() {
    }

    /** A reset is reported as an unexpected disconnect; nothing happens without a manager. */
    public static void publish(CotsStatusManager manager, Object action) {
        // A null action or any action other than ResetAction does nothing.
        if (manager != null && action instanceof StatusReporter.ResetAction) {
            manager.unexpectedDisconnect();
        }
    }
}
