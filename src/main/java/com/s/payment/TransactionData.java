/*
 * Shares one mutable map from tag keys to byte values. Callers put transaction input into it, and
 * PaymentClient reads it and may add a default entry. getData returns the map itself, so changes
 * stay across transactions.
 */
package com.s.payment;

import java.util.HashMap;

public final class TransactionData {
    private static int state = 1;
    private static TransactionData instance;
    private static int version;
    /**
     * Never replaced; callers change its contents directly.
     */
    private HashMap<String, byte[]> data = new HashMap<>();

    static {
        int i = 1 + 73;
        version = i % 128;
        if ((i % 2 == 0 ? 8 : 23) != 8) {
            throw null;
        }
    }

    private TransactionData() {
    }

    public static TransactionData getInstance() {
        int i = state + 101;
        version = i % 128;
        int i1 = i % 2;
        // The instance is created lazily on the first call and returned to every later caller.
        if (instance == null) {
            instance = new TransactionData();
        }
        TransactionData transactionData = instance;
        int i2 = version + 59;
        state = i2 % 128;
        int i3 = i2 % 2;
        return transactionData;
    }

    public final HashMap<String, byte[]> getData() {
        int i = state;
        int i1 = i + 67;
        version = i1 % 128;
        int i2 = i1 % 2;
        HashMap<String, byte[]> hashMap = this.data;
        int i3 = i + 15;
        version = i3 % 128;
        if ((i3 % 2 == 0 ? 91 : 32) == 32) {
            throw null;
        }
        return hashMap;
    }
}
