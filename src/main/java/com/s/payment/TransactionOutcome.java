package com.s.payment;

/** Final outcome of a card transaction. */
public enum TransactionOutcome {
    /**
     * Names are exact for valueOf: SELECTAGAIN and TRYNEXT have no underscores.
     */
    COMPLETED, ABORTED, DECLINED, SELECTAGAIN, TRYNEXT
}
