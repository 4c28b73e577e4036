package com.s.ad;

import android.os.Bundle;

import com.s.payment.SessionState;

import java.util.Map;

/** Turns the card session after a kernel run into the transaction's result. */
public final class TransactionBusiness {
    private final SessionState sessionState;

    public TransactionBusiness(SessionState sessionState, Object first, Object second) {
        this.sessionState = sessionState;
    }

    /** The outcome name and the result tags of the session, as a Bundle. */
    public Object process() {
        Bundle result = new Bundle();
        result.putString("outcome", sessionState.getStatus().name());
        // Tags share the Bundle's keys with "outcome", so a result tag named "outcome" replaces
        // the outcome name.
        for (Map.Entry<String, byte[]> tag : sessionState.getResultTlv().entrySet()) {
            result.putByteArray(tag.getKey(), tag.getValue());
        }
        return result;
    }
}
