package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Outcome of a reader command.
 */
public enum ResponseCode {
    Success,
    Error,
    Suspended;
}
