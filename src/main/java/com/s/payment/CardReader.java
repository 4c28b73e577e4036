package com.s.payment;

/** A contactless card as PaymentClient reaches it. */
public interface CardReader {
    boolean isCardPresent();

    /**
     * Any failed exchange reaches the caller as an Exception of any kind.
     */
    byte[] transceive(byte[] command) throws Exception;
}
