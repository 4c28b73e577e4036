package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Card presence as the reader reports it.
 */
public enum CardInsertionStatus {
    Unknown,
    /**
     * FullyInserted and FullyRemoved name no interface; the ICC and RF pairs name one.
     */
    FullyInserted,
    FullyRemoved,
    ICCFullyInserted,
    ICCFullyRemoved,
    RFFullyInserted,
    RFFullyRemoved;
}
