/*
 * Dagger factory that is itself a lazily created single instance, yet each get call constructs a
 * new CotsEventLogger.
 */
package com.sdk.di;

import com.sdk.logging.CotsEventLogger;

import dagger.internal.Factory;

/**
 * Dagger factory that creates {@link CotsEventLogger} instances.
 */
public final class CotsEventLoggerFactory implements Factory {

    public static CotsEventLoggerFactory build() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public final Object get() {
        return new CotsEventLogger();
    }

    /**
     * Holder class defers creating the shared factory until build first reads it, relying on class
     * initialization to do so once.
     */
    static final class InstanceHolder {

        private static final CotsEventLoggerFactory INSTANCE = new CotsEventLoggerFactory();
    }
}
