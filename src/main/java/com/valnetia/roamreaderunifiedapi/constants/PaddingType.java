package com.valnetia.roamreaderunifiedapi.constants;

/**
 * PIN padding; ordinal() goes on the wire.
 */
public enum PaddingType {
    /**
     * None is 0 and Zero 1 on the wire; append new kinds after Zero.
     */
    None,
    Zero;
}
