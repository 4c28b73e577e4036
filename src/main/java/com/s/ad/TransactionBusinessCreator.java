/*
 * Dagger assisted factory that builds a TransactionBusiness for a SessionState given at call time.
 */
package com.s.ad;

import com.s.payment.SessionState;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface TransactionBusinessCreator {
    TransactionBusiness createBusiness(SessionState sessionState);
}
