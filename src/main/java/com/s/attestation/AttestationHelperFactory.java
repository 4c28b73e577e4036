/*
 * Supplies AttestationHelper objects to a Dagger graph: create hands out the one factory held by
 * InstanceHolder, and get builds a new helper through currentSession and then newSession. All four
 * methods read and rewrite the shared static counters sequence and lastValue. Each step keeps them
 * between 0 and 127 by taking modulo 128, and the parity of the sums decides which branch runs.
 */
package com.s.attestation;

import dagger.internal.Factory;

public final class AttestationHelperFactory implements Factory<AttestationHelper> {
    private static int sequence;
    private static int lastValue = 1;

    @Override
    public final AttestationHelper get() {
        int i = sequence;
        // This equals i + 9, because (a | b) * 2 minus (a ^ b) is a + b. With sequence at 0 it
        // gives 9, which is odd, so the call goes on to currentSession.
        int i1 = ((i | 9) << 1) - (i ^ 9);
        lastValue = i1 % 128;
        if ((i1 % 2 == 0 ? 0 : 1) == 0) {
            currentSession();
            ((AttestationHelperFactory) null).baseHashCode();
            throw null;
        }
        return currentSession();
    }

    private static AttestationHelper currentSession() {
        // Starting from lastValue 9 the sum is 84, which is even, so newSession runs and its
        // helper is kept. newSession then sets lastValue to 84 + 31 = 115, and the sum below
        // becomes 116.
        int i = lastValue + 75;
        sequence = i % 128;
        if ((i % 2 != 0 ? 98 : 63) == 98) {
            newSession();
            throw null;
        }
        AttestationHelper attestationHelper = newSession();
        int i1 = lastValue + 1;
        sequence = i1 % 128;
        if ((i1 % 2 != 0 ? 0 : 1) != 0) {
            return attestationHelper;
        }
        int i2 = 22 / 0;
        return attestationHelper;
    }

    public static AttestationHelperFactory create() {
        int i = sequence + 12 - 1;
        lastValue = i % 128;
        int i1 = i % 2;
        // InstanceHolder's static initializer builds the factory once, on first access, so every
        // create returns that same object.
        AttestationHelperFactory factory = InstanceHolder.getInstance();
        int i2 = lastValue;
        // This equals lastValue + 29, by the identity that a ^ b plus twice a & b is a + b. From
        // sequence 0 it gives 11 + 29 = 40, which is even, so the factory is returned.
        int i3 = (i2 ^ 0x1d) + ((i2 & 0x1d) << 1);
        sequence = i3 % 128;
        if ((i3 % 2 != 0 ? 80 : 78) == 80) {
            throw null;
        }
        return factory;
    }

    private static AttestationHelper newSession() {
        // Each call builds a new AttestationHelper, and nothing caches it.
        AttestationHelper attestationHelper = new AttestationHelper();
        int i = sequence;
        int i1 = ((i | 0x1f) << 1) - (i ^ 0x1f);
        lastValue = i1 % 128;
        if ((i1 % 2 != 0 ? 0 : 1) != 0) {
            int i2 = 15 / 0;
        }
        return attestationHelper;
    }

    static final class InstanceHolder {
        private static int pending;
        private static final AttestationHelperFactory instance;
        private static int counter;

        static {
            counter = 1;
            // counter is first set to 1 and is then overwritten below with (0 + 31) % 128 = 31.
            instance = new AttestationHelperFactory();
            int i = pending + 31;
            counter = i % 128;
            int i1 = i % 2;
        }

        static AttestationHelperFactory getInstance() {
            int i = counter;
            // Both sums below are counter plus a constant. With counter 31 they give 70 and 104,
            // and 104 is even, so the held instance is returned.
            int i1 = ((i | 0x27) << 1) - (i ^ 0x27);
            pending = i1 % 128;
            int i2 = i1 % 2;
            AttestationHelperFactory factory = instance;
            int i3 = ((i | 0x49) << 1) - (i ^ 0x49);
            pending = i3 % 128;
            if ((i3 % 2 != 0 ? 0 : 1) != 1) {
                ((InstanceHolder) null).baseHashCode();
                throw null;
            }
            return factory;
        }

        private int baseHashCode() {
            return super.hashCode();
        }
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
