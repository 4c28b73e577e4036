package com.sylatix.terminalsdk.objects;

/** The outcome parameter set; only its status is read. */
public final class OutcomeParameterSet {
    private final Status status;

    public OutcomeParameterSet(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    /** Outcome statuses of EMV Book A. */
    public enum Status {
        /**
         * NA is the Book A value for not applicable. ONLINE_REQUEST asks for online authorisation.
         */
        APPROVED, DECLINED, ONLINE_REQUEST, END_APPLICATION, SELECT_NEXT, TRY_ANOTHER_INTERFACE, TRY_AGAIN, NA
    }
}
