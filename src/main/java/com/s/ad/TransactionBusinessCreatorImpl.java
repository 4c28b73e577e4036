/*
 * Implements the assisted factory by delegating each call to one TransactionBusinessFactory. The
 * static create wraps a single creator in a Dagger InstanceFactory, so the returned Provider hands
 * out that same creator. Both methods also step the shared static counters flowIndex and
 * flowOffset.
 */
package com.s.ad;

import com.s.payment.SessionState;

import dagger.internal.Factory;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class TransactionBusinessCreatorImpl implements TransactionBusinessCreator {
    private static int flowIndex;
    private static int flowOffset = 1;
    private final TransactionBusinessFactory delegate;

    private TransactionBusinessCreatorImpl(TransactionBusinessFactory delegateFactory) {
        this.delegate = delegateFactory;
    }

    @Override
    public final TransactionBusiness createBusiness(SessionState sessionState) {
        int current = flowIndex;
        // These steps compute flowIndex + 53, because 2 * (x | 53) - (x ^ 53) equals x + 53; from
        // 0 this stores 53.
        int common = current & 0x35;
        int doubled = (current ^ 0x35 | common) << 1;
        int negated = -((current | 0x35) & ~common);
        int next = ((doubled | negated) << 1) - (negated ^ doubled);
        flowOffset = next % 128;
        int parity = next % 2;
        // The session state passes straight to the delegate, which pulls its remaining
        // dependencies from providers.
        TransactionBusiness business = this.delegate.create(sessionState);
        int latest = flowIndex;
        // (x & 29) + (x | 29) equals x + 29, so flowOffset becomes (flowIndex + 29) % 128.
        int sum = (latest & 0x1d) + (latest | 0x1d);
        flowOffset = sum % 128;
        int sumParity = sum % 2;
        return business;
    }

    public static Provider<TransactionBusinessCreator> create(TransactionBusinessFactory delegateFactory) {
        // InstanceFactory holds this one creator, so every get on the returned Provider yields the
        // same object.
        Factory create = InstanceFactory.create(new TransactionBusinessCreatorImpl(delegateFactory));
        int next = flowIndex + 49;
        flowOffset = next % 128;
        if ((next % 2 == 0 ? 0 : 1) == 0) {
            ((TransactionBusinessCreatorImpl) null).baseHashCode();
            throw null;
        }
        return create;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
