// Stand-in for the reader service's block-cipher state and rounds (outside code, not served); the rounds are not in this tree.
package com.pos.cipher;

public final class BlockCipherState {
    public static final Object lock = new Object();
    public static int index;
    public static int left;
    public static int right;

    private BlockCipherState() {
    }

    public static void mixKey(int[] key) {
        throw new UnsupportedOperationException("block cipher not in this tree");
    }

    public static int round(int value) {
        throw new UnsupportedOperationException("block cipher not in this tree");
    }
}
