// Stand-in for the contactless kernel's config reader (outside code, not served): no server values, so the default.
package com.terminal.common;

import com.stripe.proto.model.config.ContactlessCombination;

public final class ContactlessConfigs {
    private ContactlessConfigs() {
    }

    public static byte[] tagValue(ContactlessCombination combination, String tag, byte[] defaultValue) {
        return defaultValue;
    }
}
