// Stand-in for the payment-terminal SDK's Armada API proto service (no registry serves it).
package com.stripe.proto.api.armada;

public interface ArmadaApi {
}
