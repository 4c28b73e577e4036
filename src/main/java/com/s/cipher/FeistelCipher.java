package com.s.cipher;

/** State of the word decoder; its key schedule and rounds are not in this tree. */
public final class FeistelCipher {
    public static final Object lock = new Object();
    public static int position;
    public static int left;
    public static int right;

    private FeistelCipher() {
    }

    /**
     * Always throws UnsupportedOperationException; the keys array is left as it was.
     */
    public static void reverseKeys(int[] keys) {
        throw new UnsupportedOperationException("key schedule not in this tree");
    }

    /**
     * Always throws, so no value comes back from a round.
     */
    public static int round(int value) {
        throw new UnsupportedOperationException("round function not in this tree");
    }
}
