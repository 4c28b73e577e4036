package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Key slot used for manually keyed card data.
 */
public enum KeyedData {
    /**
     * key is explicit, so the slot number does not depend on order.
     */
    Default(0),
    Secondary(1);

    public final int key;

    KeyedData(int key) {
        this.key = key;
    }
}
