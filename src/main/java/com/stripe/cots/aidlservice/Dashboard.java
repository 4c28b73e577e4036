package com.stripe.cots.aidlservice;

/** The reader service's calls: discover, activate, disconnect, collect a payment method, cancel it. */
public interface Dashboard {
    /**
     * Overloaded by request type: Dashboard and As each name two calls, so a null argument needs a
     * cast to pick one.
     */
    CotsDiscoverReaderResponse Dashboard(CotsDiscoverReaderRequest request);

    CotsActivateReaderResponse As(CotsActivateReaderRequest request);

    CotsDisconnectReaderResponse Build(CotsDisconnectReaderRequest request);

    CotsCollectPaymentMethodResponse Dashboard(CotsCollectPaymentMethodRequest request);

    CotsCancelCollectPaymentMethodResponse As(CotsCancelCollectPaymentMethodRequest request);
}
