// Stand-in for the payment-terminal SDK's jvmcore EMV application id (no registry serves it).
package com.stripe.jvmcore.hardware.emv;

public final class ApplicationId {
    private final String id;

    public ApplicationId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
