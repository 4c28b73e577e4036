/*
 * Builds TransactionBusiness objects from a SessionState plus two dependencies resolved from
 * Providers on each create call, so every business gets whatever the providers return at that
 * moment. The static create stores the two providers in a new factory; the instance create
 * resolves them and calls newBusiness. All three methods also advance the static counters
 * flowIndex and flowOffset.
 */
package com.s.ad;

import com.s.payment.SessionState;

import javax.inject.Provider;

public final class TransactionBusinessFactory {
    private static int flowIndex;
    private static int flowOffset = 1;
    private final Provider<Object> firstProvider;
    private final Provider<Object> secondProvider;

    private TransactionBusinessFactory(Provider<Object> dependencies, Provider<Object> dependencies2) {
        this.firstProvider = dependencies;
        this.secondProvider = dependencies2;
    }

    public final TransactionBusiness create(SessionState sessionState) {
        int start = flowOffset + 117 - 1;
        // start & ~0 is start and start | 0xffffffff is -1, so next is flowOffset + 115; from the
        // initial 1 that is 116.
        int next = (start & ~0) + (start | 0xffffffff);
        flowIndex = next % 128;
        TransactionBusiness business;
        if ((next % 2 != 0 ? 33 : 69) != 33) {
            // Both providers are queried in argument order, first then second.
            business = newBusiness(sessionState, this.firstProvider.get(), this.secondProvider.get());
        } else {
            business = newBusiness(sessionState, this.firstProvider.get(), this.secondProvider.get());
            int trap = 1 / 0;
        }
        int current = flowIndex;
        // sum is current + 14, and ~sum + 2 * sum equals sum - 1, so flowOffset ends as (flowIndex
        // + 13) % 128.
        int sum = (current & 0xe) + (current | 0xe);
        int updated = ~sum + ((sum & ~0) << 1);
        flowOffset = updated % 128;
        int parity = updated % 2;
        return business;
    }

    public static TransactionBusinessFactory create(Provider<Object> dependencies, Provider<Object> dependencies2) {
        TransactionBusinessFactory factory = new TransactionBusinessFactory(dependencies, dependencies2);
        int next = flowOffset + 111;
        flowIndex = next % 128;
        if ((next % 2 != 0 ? 1 : 0) != 0) {
            int trap = 28 / 0;
        }
        return factory;
    }

    private static TransactionBusiness newBusiness(SessionState sessionState, Object obj, Object obj2) {
        TransactionBusiness business = new TransactionBusiness(sessionState, obj, obj2);
        int current = flowIndex;
        int common = current & 1;
        // (c & 1) + (c ^ 1 | c & 1) is c + 1, so flowOffset is set to (flowIndex + 1) % 128.
        int next = common + (current ^ 1 | common);
        flowOffset = next % 128;
        if ((next % 2 != 0 ? 0 : 1) != 0) {
            int trap = 57 / 0;
        }
        return business;
    }
}
