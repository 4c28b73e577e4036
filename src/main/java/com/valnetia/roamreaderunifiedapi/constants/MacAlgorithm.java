package com.valnetia.roamreaderunifiedapi.constants;

/**
 * MAC algorithm (ISO 9797-1).
 */
public enum MacAlgorithm {
    Algorithm1,
    Algorithm3;
}
