/*
 * Holds one preset TerminalSettings instance, built once in the static initializer and handed out
 * through getInstance or Holder.get. The static block first sets the decoding table, offset and
 * mode flags in initKeys, then decodes the fifth setting's text with decrypt. decrypt turns a
 * source (data bytes, key characters or index array, picked by byteMode and reverseMode) into text
 * by reading it backwards through a character table. getInstance and getFirst also advance the
 * shared static counters counter and sequence modulo 128.
 */
package com.billing.session;

import android.view.ViewConfiguration;

import com.billing.codec.TableDecoderState;

public final class TerminalSettings {
    private final String first;
    private final String second;
    private final String third;
    private final Enum<?> fourth;
    private final String fifth;
    /**
     * Selects the branch that reads the key argument's characters; consulted only when byteMode is
     * false.
     */
    private static boolean reverseMode;
    /**
     * Lookup table decrypt indexes into; each entry minus keyOffset gives one output character.
     */
    private static char[] keyChars;
    private static int keyOffset;
    private static int counter = 1;
    private static int sequence;
    /**
     * When true, decrypt reads the data string's bytes and ignores indices and key; it is checked
     * before reverseMode.
     */
    private static boolean byteMode;
    public static final Holder HOLDER;
    private static final TerminalSettings Instance;

    static {
        // initKeys must run before decrypt, since decrypt reads the table, offset and flags it
        // assigns.
        initKeys();
        HOLDER = new Holder((byte) 0);
        // Any tap timeout below 65536 has no bits above bit 15, so the shift is 0 and shift
        // becomes 127.
        int shift = 127 - (ViewConfiguration.getTapTimeout() >> 16);
        Object[] out = new Object[1];
        decrypt(null, null, shift, "", out);
        // The interned decoded text becomes the fifth field; first through fourth stay null
        // through the delegating constructor.
        Instance = new TerminalSettings(((String) out[0]).intern());
        int next = counter + 49;
        sequence = next % 128;
        if ((next % 2 != 0 ? 82 : 26) != 26) {
            throw null;
        }
    }

    private TerminalSettings(String fifth) {
        this(null, null, null, null, fifth);
    }

    private TerminalSettings(String first, String second, String third, Enum<?> fourth, String fifth) {
        ViewConfiguration.getScrollDefaultDelay();
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    /**
     * Every caller gets the same object built in the static block; the call also rewrites counter
     * and then sequence.
     */
    public static final TerminalSettings getInstance() {
        int next = sequence + 1;
        int nextCounter = counter = next % 128;
        int parity = next % 2;
        TerminalSettings instance = Instance;
        int next2 = nextCounter + 83;
        sequence = next2 % 128;
        if ((next2 % 2 != 0 ? 1 : 0) == 1) {
            throw null;
        }
        return instance;
    }

    /**
     * first is null for the instance built by the static block, so this returns null for it.
     */
    public final String getFirst() {
        int next = sequence + 87;
        int nextCounter = counter = next % 128;
        int parity = next % 2;
        String s = first;
        int next2 = nextCounter + 7;
        sequence = next2 % 128;
        int parity2 = next2 % 2;
        return s;
    }

    // Builds a string by looking up each source element, read back to front, in the character table.
    private static void decrypt(int[] indices, String key, int shift, String data, Object[] out) {
        // Output position i reads source element length-1-i, adds shift for bytes or subtracts it
        // for characters and indices, looks that up in the table and subtracts keyOffset; with
        // shift 127 and a last byte of 3, position 0 reads table entry 130.
        try {
            byte[] dataBytes = data != null ? data.getBytes("ISO-8859-1") : null;
            // This local shadows the static keyChars table, which is read below as decodeChars.
            char[] keyChars = key != null ? key.toCharArray() : null;
            Object lock = TableDecoderState.lock;
            String result;
            // Each branch breaks out of its own labeled block, so exactly one result reaches
            // out[0] once the lock is released.
            byteBlock: {
                String byteResult;
                String reverseResult;
                charBlock: {
                    synchronized (lock) {
                        char[] decodeChars = TerminalSettings.keyChars;
                        int decodeOffset = keyOffset;
                        // byteMode takes priority over reverseMode; with both false the indices
                        // array is used and must be non-null.
                        if (byteMode) {
                            char[] buffer = new char[TableDecoderState.length = dataBytes.length];
                            TableDecoderState.index = 0;
                            while (TableDecoderState.index < TableDecoderState.length) {
                                buffer[TableDecoderState.index] = (char) (decodeChars[dataBytes[TableDecoderState.length - 1 - TableDecoderState.index] + shift] - decodeOffset);
                                TableDecoderState.index++;
                            }
                            result = new String(buffer);
                            break byteBlock;
                        }
                        if (reverseMode) {
                            char[] buffer = new char[TableDecoderState.length = keyChars.length];
                            TableDecoderState.index = 0;
                            while (TableDecoderState.index < TableDecoderState.length) {
                                buffer[TableDecoderState.index] = (char) (decodeChars[keyChars[TableDecoderState.length - 1 - TableDecoderState.index] - shift] - decodeOffset);
                                TableDecoderState.index++;
                            }
                            reverseResult = new String(buffer);
                            break charBlock;
                        }
                        char[] buffer = new char[TableDecoderState.length = indices.length];
                        TableDecoderState.index = 0;
                        while (TableDecoderState.index < TableDecoderState.length) {
                            buffer[TableDecoderState.index] = (char) (decodeChars[indices[TableDecoderState.length - 1 - TableDecoderState.index] - shift] - decodeOffset);
                            TableDecoderState.index++;
                        }
                        byteResult = new String(buffer);
                    }
                    out[0] = byteResult;
                    return;
                }
                out[0] = reverseResult;
                return;
            }
            out[0] = result;
        } catch (Throwable throwable) {
            // Any failure, such as UnsupportedEncodingException or an index error, is rethrown
            // unchanged without being wrapped or declared.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * With byteMode true, decrypt takes the data-bytes branch and never reaches the reverseMode
     * check.
     */
    static void initKeys() {
        reverseMode = true;
        keyChars = new char[]{};
        byteMode = true;
        keyOffset = 149;
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause; the
     * RuntimeException return type only lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Static access point for the shared TerminalSettings; the public byte constructor delegates
     * to the private one and is what the outer static block uses to create HOLDER.
     */
    public static final class Holder {
        /**
         * Holder keeps its own sequence and state, separate from the outer class's counters.
         */
        private static int sequence;
        private static int state = 1;

        private Holder() {
        }

        public static TerminalSettings get() {
            int next = sequence + 45;
            Holder.state = next % 128;
            boolean even = next % 2 == 0;
            TerminalSettings instance;

            if (even) {
                instance = TerminalSettings.getInstance();
                int trap = 23 / 0;
            } else {
                instance = TerminalSettings.getInstance();
            }
            int current = Holder.state;
            int mask = current | 5;
            // With m = c | 5 this equals c + 5; for c = 2, m = 7 and 14 - (~0 & 7) = 7.
            int next2 = (mask << 1) - (~(current & 5) & mask);
            sequence = next2 % 128;
            if (next2 % 2 != 0) {
                throw null;
            }
            return instance;
        }

        public Holder(byte marker) {
            this();
        }
    }
}
