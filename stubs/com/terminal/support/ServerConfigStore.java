// Stand-in for the contactless kernel's server-config store (outside code, not served): no server config here.
package com.terminal.support;

import com.s.aa.Registry;
import com.stripe.proto.model.config.ContactlessCombination;

public final class ServerConfigStore {
    public static final ServerConfigStore INSTANCE = new ServerConfigStore();

    private ServerConfigStore() {
    }

    public static boolean isEnabled() {
        return false;
    }

    public static ContactlessCombination combinationFor(Registry registry) {
        return null;
    }
}
