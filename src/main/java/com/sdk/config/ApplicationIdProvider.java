package com.sdk.config;

import com.stripe.jvmcore.hardware.emv.ApplicationId;

import java.util.List;

/** Supplies the application ids the terminal accepts. */
public interface ApplicationIdProvider {
    /**
     * Callers must handle the three checked reflection exceptions this may throw.
     */
    List<ApplicationId> loadApplicationIds() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException;
}
