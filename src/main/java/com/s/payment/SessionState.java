/*
 * Keeps the result of the latest transaction in one shared instance. It holds the last command and
 * status word written by ReaderAdapter, the outcome, and the result entries that splitTags divides
 * between two maps. PaymentClient clears the maps and the command fields before each transaction
 * and reuses the object, so callers see only the most recent run.
 */
package com.s.payment;

import com.visa.vac.tc.emvconverter.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SessionState {
    static int seed;
    private static SessionState instance;
    static int version;
    byte[] command;
    byte[] statusWord;
    /**
     * Starts as ABORTED, so an instance that was never given a status reports an aborted
     * transaction.
     */
    private TransactionOutcome status = TransactionOutcome.ABORTED;
    HashMap<String, byte[]> resultTlv = null;
    HashMap<String, byte[]> otherTags = null;
    private String label = null;
    /**
     * Holds four keys built from shorts. splitTags sends entries under these keys to otherTags and
     * every other entry to resultTlv.
     */
    private ArrayList<String> excludedTags = new ArrayList<String>() {
        {
            add(Utils.trimLeadingZero(Utils.shortToString((short) 170)));
            add(Utils.shortToString((short) -8447));
            add(Utils.shortToString((short) -8446));
            add(Utils.shortToString((short) -8445));
        }
    };

    static {
        version = 1;
        int i = 0 + 69;
        version = i % 128;
        if ((i % 2 != 0 ? 62 : 9) == 9) {
            throw null;
        }
    }

    /**
     * getInstance creates the single instance lazily through this constructor.
     */
    SessionState() {
        this.resultTlv = new HashMap<>();
        this.otherTags = new HashMap<>();
    }

    public static SessionState getInstance() {
        int i = seed + 59;
        version = i % 128;
        if ((i % 2 != 0 ? 53 : 98) == 98) {
            throw new ArithmeticException();
        }
        if (instance == null) {
            instance = new SessionState();
        }
        SessionState sessionState = instance;
        int i1 = seed + 15;
        version = i1 % 128;
        int i2 = i1 % 2;
        return sessionState;
    }

    public final TransactionOutcome getStatus() {
        int i = version + 115;
        seed = i % 128;
        if ((i % 2 == 0 ? 16 : 31) != 16) {
            throw new ArithmeticException();
        }
        return this.status;
    }

    public final void setStatus(TransactionOutcome outcome) {
        int i = version + 81;
        seed = i % 128;
        int i1 = i % 2 == 0 ? 0 : 1;
        this.status = outcome;
        if (i1 != 0) {
            ((SessionState) null).baseHashCode();
            throw null;
        }
    }

    public final HashMap<String, byte[]> getResultTlv() {
        int i = version + 57;
        int i1 = i % 128;
        seed = i1;
        if ((i % 2 == 0 ? 41 : 69) != 41) {
            throw null;
        }
        HashMap<String, byte[]> hashMap = this.resultTlv;
        i1 += 23;
        version = i1 % 128;
        int i2 = i1 % 2;
        return hashMap;
    }

    /**
     * Entries are copied, not moved, from the given map. A later entry with a key already present
     * overwrites the stored value.
     */
    public final void splitTags(HashMap<String, byte[]> hashMap) {
        Iterator<Map.Entry<String, byte[]>> it = hashMap.entrySet().iterator();
        int i = version + 77;
        seed = i % 128;
        int i1 = i % 2;
        while (it.hasNext()) {
            Map.Entry<String, byte[]> next = it.next();
            // The test is true when the key is in excludedTags; for example, an entry under the
            // key from -8445 goes to otherTags.
            if ((!this.excludedTags.contains(next.getKey()) ? 18 : 46) != 18) {
                int i2 = seed + 125;
                version = i2 % 128;
                if (i2 % 2 == 0) {
                    this.otherTags.put(next.getKey(), next.getValue());
                    ((SessionState) null).baseHashCode();
                    throw null;
                }
                this.otherTags.put(next.getKey(), next.getValue());
            } else {
                this.resultTlv.put(next.getKey(), next.getValue());
            }
        }
        int i2 = seed + 101;
        version = i2 % 128;
        int i3 = i2 % 2;
    }

    public final void setStatusWord(byte[] bArr) {
        int length;
        // For a response longer than two bytes, the status word is taken from the end: a five-byte
        // response gives offset 3, so bytes 3 and 4 are copied. A response of exactly two bytes is
        // copied from offset 0.
        if ((bArr.length <= 2 ? 0 : 1) != 0) {
            int i1 = seed + 1;
            int i2 = version = i1 % 128;
            int i3 = i1 % 2;
            length = bArr.length - 2;
            int i4 = i2 + 69;
            seed = i4 % 128;
            int i5 = i4 % 2;
        } else {
            length = 0;
        }
        // A new array is allocated on each call, so a status word array handed out earlier is not
        // changed.
        this.statusWord = new byte[2];
        Utils.arrayCopy(bArr, (short) length, this.statusWord, (short) 0, (short) 2);
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
