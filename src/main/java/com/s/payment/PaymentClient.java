/*
 * Runs one EMV transaction through the VAC thin client and records the outcome in SessionState.
 * getInstance creates the single client, whose constructor initializes the thin client with the
 * application context. performTransaction stores the caller's CardReader, builds a Transaction
 * from the map in TransactionData, and passes a ReaderAdapter and a TransactionListener to
 * startTransaction. The adapter sends each command through readerOf and currentSession, so
 * cardReader and sessionState must be set before startTransaction runs. Afterwards the CVM and
 * status strings left in the Transaction are mapped through cvmMap and statusMap into the session.
 */
package com.s.payment;

import android.app.Activity;
import android.content.Context;
import android.util.ArrayMap;

import com.visa.vac.tc.VACThinClient;
import com.visa.vac.tc.emvconverter.EmvReader;
import com.visa.vac.tc.emvconverter.Transaction;
import com.visa.vac.tc.emvconverter.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class PaymentClient {
    public static int DEFAULT_VALUE;
    /**
     * initKey fills this in the static block below, which runs before the counter fields are
     * initialized. decode reads it as its table.
     */
    private static byte[] key = null;

    static {
        initKey();
    }

    private static int counterA = 0;
    private static int counterB = 1;
    private CardReader cardReader;
    private static Context appContext = null;
    private static PaymentClient instance = null;
    private static SessionState sessionState = null;

    /**
     * Maps finalStatus strings from the thin client to outcomes. TERMINATED maps to ABORTED and
     * TRYAGAIN to SELECTAGAIN, and any other string looks up null.
     */
    private static HashMap<String, TransactionOutcome> statusMap = new HashMap<String, TransactionOutcome>() {
        {
            put("COMPLETED", TransactionOutcome.COMPLETED);
            put("TERMINATED", TransactionOutcome.ABORTED);
            put("DECLINED", TransactionOutcome.DECLINED);
            put("TRYAGAIN", TransactionOutcome.SELECTAGAIN);
            put("TRYNEXT", TransactionOutcome.TRYNEXT);
        }
    };

    /**
     * Maps the thin client's cvm string to a CvmResult, whose code() becomes the one value byte of
     * a TLV in performTransaction. A string outside these four keys makes get return null, the
     * later code() call then throws, and the catch block turns that into ABORTED.
     */
    private static HashMap<String, CvmResult> cvmMap = new HashMap<String, CvmResult>() {
        {
            put("CVMNotRequired", CvmResult.CVM_NOT_REQUIRED);
            put("CVMSignature", CvmResult.SIGNATURE);
            put("CVMOnlinePIN", CvmResult.ONLINE_PIN);
            put("CVMDeclined", CvmResult.CVM_DECLINED);
        }
    };

    static {
        int i = counterA + 113;
        counterB = i % 128;
        int i1 = i % 2;
    }

    static void initKey() {
        // decode reads 14 consecutive entries of this array, from index 4 through index 17.
        key = new byte[]{115, 103, -45, 109, -2, 9, -5, -6, 33, -33, 19, -2, -8, 23, -30, 17, -2, -2};
        DEFAULT_VALUE = 9;
    }

    /**
     * Returns the session that performTransaction stored, so it is null until a transaction has
     * started. ReaderAdapter calls it for every command it sends.
     */
    static SessionState currentSession() {
        int i = counterA;
        int i1 = i + 77;
        counterB = i1 % 128;
        if ((i1 % 2 != 0 ? 56 : 73) != 56) {
            throw new ArithmeticException();
        }
        SessionState state = sessionState;
        i += 97;
        counterB = i % 128;
        int i2 = i % 2;
        return state;
    }

    /**
     * Static accessor to the private cardReader field, used by ReaderAdapter through the client it
     * holds as a field.
     */
    static CardReader readerOf(PaymentClient client) {
        int i = counterB;
        int i1 = i + 101;
        counterA = i1 % 128;
        int i2 = i1 % 2;
        CardReader reader = client.cardReader;
        int i3 = i + 113;
        counterA = i3 % 128;
        if ((i3 % 2 == 0 ? 19 : 65) == 65) {
            throw null;
        }
        return reader;
    }

    public static PaymentClient getInstance(Context context) {
        int i = counterA + 49;
        counterB = i % 128;
        int i1 = i % 2;
        // The instance is created lazily on the first call. Later calls ignore their context
        // argument and return the same client, which keeps the first context.
        if (instance == null) {
            instance = new PaymentClient(context);
            int i2 = counterB + 113;
            counterA = i2 % 128;
            int i3 = i2 % 2;
        }
        PaymentClient paymentClient = instance;
        return paymentClient;
    }

    private PaymentClient(Context context) {
        try {
            // Stored statically so that performTransaction can pass it to startTransaction.
            appContext = context;
            try {
                VACThinClient.getInstance().init(context, "", "", null);
                new HashMap<>().put(Utils.shortToString((short) -8446), ThinClientDefaults.value());
            } catch (Exception e) {
                try {
                    Object[] name = new Object[1];
                    // decode puts a method name built from the key table into name[0], and the
                    // no-argument Throwable method with that name is invoked on the caught
                    // exception. An exception thrown inside that method arrives wrapped by invoke,
                    // so its cause is rethrown instead of the wrapper.
                    decode(name);
                    Throwable.class.getMethod((String) name[0], null).invoke(e, null);
                } catch (Throwable reflectionError) {
                    Throwable cause = reflectionError.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw reflectionError;
                }
            }
        } catch (Throwable undeclared) {
            // Any throwable, checked or not, leaves the constructor unchanged through sneakyThrow.
            throw sneakyThrow(undeclared);
        }
    }

    public final SessionState performTransaction(CardReader reader) {
        try {
            // Must be set before startTransaction, because ReaderAdapter forwards every command to
            // this reader.
            this.cardReader = reader;
            HashMap<String, byte[]> data = TransactionData.getInstance().getData();
            SessionState state = SessionState.getInstance();
            // Also stored statically so that currentSession and ReaderAdapter reach the same
            // object during the exchange.
            sessionState = state;
            // With SessionState.seed at 0 the sum is 115, which is odd, so the transaction branch
            // runs. The other branch only resets the session.
            int i = SessionState.seed + 115;
            SessionState.version = i % 128;
            if ((i % 2 != 0 ? 1 : 0) == 1) {
                // The session object is reused across transactions, so results left by the
                // previous run are cleared first.
                state.resultTlv.clear();
                state.otherTags.clear();
                state.command = null;
                state.statusWord = null;
                try {
                    Transaction transaction = new Transaction();
                    // The amount is the hex string of the bytes stored under the key built from
                    // short -24830.
                    transaction.amount = Utils.getHexString(data.get(Utils.shortToString((short) -24830)));
                    transaction.transactionType = resolveTransactionType(data);
                    transaction.emvReader = new ReaderAdapter((byte) 0);
                    // When there is no entry under the key built from -8447, six bytes of value
                    // -103 are written into the shared TransactionData map. Because that map is
                    // shared, the entry stays for later transactions too.
                    if ((data.get(Utils.shortToString((short) -8447)) != null ? 66 : 9) != 66) {
                        int i1 = counterB + 77;
                        counterA = i1 % 128;
                        int i2 = i1 % 2;
                        data.put(Utils.shortToString((short) -8447), new byte[]{-103, -103, -103, -103, -103, -103});
                    }
                    VACThinClient instance = VACThinClient.getInstance();
                    Context context = appContext;
                    TransactionListener listener = new TransactionListener((byte) 0);
                    ArrayMap arrayMap = new ArrayMap();
                    // Copies every entry into an android.util.ArrayMap, the map type that
                    // startTransaction takes.
                    Iterator<Map.Entry<String, byte[]>> it = data.entrySet().iterator();
                    int i3 = counterB + 47;
                    counterA = i3 % 128;
                    int i4 = i3 % 2;
                    while ((!it.hasNext() ? 0 : 1) == 1) {
                        int i5 = counterA + 113;
                        counterB = i5 % 128;
                        int i6 = i5 % 2;
                        Map.Entry<String, byte[]> next = it.next();
                        arrayMap.put(next.getKey(), next.getValue());
                    }
                    // The lines below read transaction.cvm, resultTlv and finalStatus after this
                    // call returns.
                    instance.startTransaction(context, transaction, listener, arrayMap);
                    String shortToString = Utils.shortToString((short) -8445);
                    byte[] bArr;
                    // With no CVM value, the entry under the key from -8445 is stored with a null
                    // value rather than left out.
                    if ((transaction.cvm != null ? 0 : 1) == 1) {
                        bArr = null;
                    } else {
                        bArr = Utils.toTlv(shortToString, new byte[]{cvmMap.get(transaction.cvm).code()});
                        int i7 = counterA + 39;
                        counterB = i7 % 128;
                        int i8 = i7 % 2;
                    }
                    transaction.resultTlv.put(shortToString, bArr);
                    String shortToString2 = Utils.shortToString((short) -8447);
                    // Copies the entry under the -8447 key from TransactionData into the results;
                    // this may be the default written above.
                    transaction.resultTlv.put(shortToString2, TransactionData.getInstance().getData().get(shortToString2));
                    // splitTags divides the result entries between the session's resultTlv and
                    // otherTags.
                    sessionState.splitTags(transaction.resultTlv);
                    // A finalStatus outside the five keys of statusMap sets the status to null.
                    sessionState.setStatus(statusMap.get(transaction.finalStatus));
                } catch (Exception e) {
                    // Any exception leaves the session with status ABORTED before the handling
                    // below runs.
                    sessionState = SessionState.getInstance();
                    sessionState.setStatus(TransactionOutcome.ABORTED);
                    try {
                        Object[] name = new Object[1];
                        decode(name);
                        Throwable.class.getMethod((String) name[0], null).invoke(e, null);
                    } catch (Throwable reflectionError) {
                        Throwable cause = reflectionError.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw reflectionError;
                    }
                }
                // Runs after both the success path and the handled-exception path, so thin client
                // data is cleared before the session is returned.
                VACThinClient.getInstance().clearInternalData();
                return sessionState;
            }
            state.resultTlv.clear();
            state.otherTags.clear();
            state.command = null;
            state.statusWord = null;
            throw null;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    private static String resolveTransactionType(HashMap<String, byte[]> hashMap) {
        // The transaction type is looked up under the key built from short 156, and then under the
        // same key with a leading zero trimmed. A first byte of 0 gives Payment and 32 gives
        // Refund; any other byte, an empty array or no entry gives null.
        byte[] bArr = hashMap.get(Utils.shortToString((short) 156));
        if (bArr == null) {
            bArr = hashMap.get(Utils.trimLeadingZero(Utils.shortToString((short) 156)));
        }
        String type = null;
        if (bArr != null) {
            int i = counterA;
            int i1 = i + 97;
            counterB = i1 % 128;
            if (i1 % 2 == 0) {
                int length = bArr.length;
                ((PaymentClient) null).baseHashCode();
                throw null;
            }
            if ((bArr.length > 0 ? 98 : 27) != 27) {
                byte b = bArr[0];
                if (b != 0) {
                    if (b == 32) {
                        type = "Refund";
                    }
                } else {
                    i += 91;
                    counterB = i % 128;
                    int i2 = i % 2;
                    type = "Payment";
                }
            }
        }
        return type;
    }

    // Builds a method name from the encoded table into out[0].
    private static void decode(Object[] out) {
        // The string has 15 characters. The first is 112, and each later one is the previous value
        // minus the next table byte, reading key from index 4. new String with a high byte of 0
        // turns each byte into one char.
        byte[] table = key;
        byte[] chars = new byte[15];
        int index = 4;
        int value = 112;
        int position = 0;
        if (table == null) {
            value -= 14;
            index++;
        }
        while (true) {
            chars[position] = (byte) value;
            if (position == 14) {
                out[0] = new String(chars, 0);
                return;
            }
            position++;
            value -= table[index];
            index++;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable T is erased, so nothing is checked at runtime and even a
        // checked throwable propagates. The RuntimeException return type only lets callers write
        // throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Implements the thin client's EmvReader on top of the CardReader given to performTransaction,
     * reaching it through readerOf on the enclosing client.
     */
    final class ReaderAdapter extends EmvReader {
        private static int flagA = 1;
        private static int flagB;
        private PaymentClient paymentClient;

        private ReaderAdapter() {
            this.paymentClient = PaymentClient.this;
        }

        /**
         * The byte argument is unused; this constructor gives performTransaction a non-private way
         * to create the adapter.
         */
        ReaderAdapter(byte b) {
            this();
        }

        @Override
        public final int getInterfaceType() {
            int i = flagA + 15;
            int i1 = flagB = i % 128;
            int i2 = i % 2;
            int i3 = i1 + 13;
            flagA = i3 % 128;
            if ((i3 % 2 != 0 ? 2 : 56) != 2) {
                throw new ArithmeticException();
            }
            return 1;
        }

        @Override
        public final boolean isCardPresent() {
            int i = flagA + 107;
            flagB = i % 128;
            int i1 = i % 2;
            // Card presence comes straight from the caller's CardReader.
            boolean isCardPresent = PaymentClient.readerOf(this.paymentClient).isCardPresent();
            int i2 = flagA + 29;
            flagB = i2 % 128;
            if ((i2 % 2 == 0 ? 28 : 22) != 28) {
                throw null;
            }
            return isCardPresent;
        }

        @Override
        public final void updateActivity(Activity activity) {
            int i = flagB + 101;
            flagA = i % 128;
            if ((i % 2 != 0 ? 14 : 50) != 14) {
                throw null;
            }
        }

        @Override
        public final boolean start() {
            // Reports success without contacting the reader.
            int i = flagB + 83;
            int i1 = flagA = i % 128;
            int i2 = i % 2;
            int i3 = i1 + 53;
            flagB = i3 % 128;
            int i4 = i3 % 2;
            return true;
        }

        @Override
        public final byte[] sendAndReceive(byte[] bArr) throws Exception {
            int i = flagA + 111;
            flagB = i % 128;
            int i1 = i % 2;
            SessionState sessionState = PaymentClient.currentSession();
            int i2 = SessionState.version + 83;
            SessionState.seed = i2 % 128;
            int i3 = i2 % 2;
            // Keeps a copy of the outgoing command in the session, so the last command sent can be
            // read after the transaction.
            sessionState.command = new byte[bArr.length];
            Utils.arrayCopy(bArr, (short) 0, sessionState.command, (short) 0, (short) bArr.length);
            int i4 = SessionState.version + 63;
            SessionState.seed = i4 % 128;
            if ((i4 % 2 == 0 ? 20 : 23) != 20) {
                throw new ArithmeticException();
            }
            // The command goes to the caller's reader, and setStatusWord then records the trailing
            // status bytes of the response.
            byte[] response = PaymentClient.readerOf(this.paymentClient).transceive(bArr);
            PaymentClient.currentSession().setStatusWord(response);
            int i5 = flagA + 35;
            flagB = i5 % 128;
            int i6 = i5 % 2;
            return response;
        }

        @Override
        public final void sendCancel() {
            // No reader call is made on cancel or stop.
            int i = flagB + 31;
            flagA = i % 128;
            int i1 = i % 2;
        }

        @Override
        public final void stop() {
            int i = flagB + 59;
            flagA = i % 128;
            int i1 = i % 2;
        }

        @Override
        public final int getActiveInterface() {
            int i = flagB;
            int i1 = i + 27;
            flagA = i1 % 128;
            int i2 = i1 % 2;
            int i3 = i + 53;
            flagA = i3 % 128;
            if ((i3 % 2 != 0 ? 11 : 63) == 63) {
                throw new ArithmeticException();
            }
            return 1;
        }
    }

    /**
     * None of these callbacks reads the Transaction or changes the session. performTransaction
     * reads the outcome from the Transaction after startTransaction returns.
     */
    final class TransactionListener implements VACThinClient.TransactionCallback {
        private static int flagA = 1;
        private static int flagB;
        private PaymentClient owner;

        private TransactionListener() {
            this.owner = PaymentClient.this;
        }

        TransactionListener(byte b) {
            this();
        }

        @Override
        public final void onProgress(int i, Transaction transaction) {
            int i1 = flagB + 5;
            flagA = i1 % 128;
            if ((i1 % 2 != 0 ? 65 : 0) != 65) {
                throw new ArithmeticException();
            }
        }

        @Override
        public final void onCVM(int i, Transaction transaction) {
            int i1 = flagA + 107;
            flagB = i1 % 128;
            int i2 = i1 % 2;
        }

        @Override
        public final void onComplete(int i, Transaction transaction) {
            int i1 = flagB + 49;
            flagA = i1 % 128;
            if ((i1 % 2 != 0 ? 0 : 1) != 0) {
                throw new ArithmeticException();
            }
        }

        @Override
        public final void onFailure(int i, Transaction transaction) {
            int i1 = flagA + 51;
            flagB = i1 % 128;
            if ((i1 % 2 == 0 ? 0 : 1) != 0) {
                ((TransactionListener) null).baseHashCode();
                throw null;
            }
        }

        private int baseHashCode() {
            return super.hashCode();
        }
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
