package com.s.cipher;

/** State of the hidden-message decoder; its key expansion is not in this tree. */
public final class CharKeyTable {
    public static final Object lock = new Object();
    public static int position;
    public static int offset;

    private CharKeyTable() {
    }

    /**
     * Every call throws UnsupportedOperationException, whatever the key, chars and shift.
     */
    public static char[] expand(long key, char[] chars, int shift) {
        throw new UnsupportedOperationException("key expansion not in this tree");
    }
}
