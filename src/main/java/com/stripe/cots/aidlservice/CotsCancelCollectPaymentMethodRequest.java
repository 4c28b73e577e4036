/*
 * An empty request type; the cancel call takes no arguments.
 */
package com.stripe.cots.aidlservice;

public final class CotsCancelCollectPaymentMethodRequest {
}
