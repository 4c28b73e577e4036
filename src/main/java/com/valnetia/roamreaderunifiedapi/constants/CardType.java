package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Card interface a transaction response came from.
 */
public enum CardType {
    /**
     * Only three interfaces; there is no unknown value.
     */
    ContactEMV,
    ContactlessEMV,
    MagneticStripe;
}
