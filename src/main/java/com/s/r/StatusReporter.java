package com.s.r;

import com.stripe.cots.common.CotsStatusManager;

/** The status manager the reader runtime reports to. */
public final class StatusReporter {
    private StatusReporter() {
    }

    /**
     * Writes through to ReaderRuntime.INSTANCE, the object current() reads back from.
     */
    public static void attach(CotsStatusManager manager) {
        ReaderRuntime.INSTANCE.setStatusManager(manager);
    }

    public static CotsStatusManager current() {
        return ReaderRuntime.INSTANCE.getStatusManager();
    }

    /** Tells the status manager that the reader session was reset. */
    public static final class ResetAction {
        /**
         * The private constructor makes this the only ResetAction; StatusNotifier matches it by
         * type.
         */
        public static final ResetAction INSTANCE = new ResetAction();

        private ResetAction() {
        }
    }
}
