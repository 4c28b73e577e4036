package com.sdk.cipher;

/** State of the keyed decoder; its key expansion is not in this tree. */
public final class CharKeyTable {
    public static final Object lock = new Object();
    public static int index;
    public static int position;

    private CharKeyTable() {
    }

    /**
     * Every call throws UnsupportedOperationException, whatever the key, chars and offset.
     */
    public static char[] expand(long key, char[] chars, int offset) {
        throw new UnsupportedOperationException("key expansion not in this tree");
    }
}
