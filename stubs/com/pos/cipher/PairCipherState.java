// Stand-in for the reader service's pair-cipher state holder (outside code, not served).
package com.pos.cipher;

public final class PairCipherState {
    public static final Object lock = new Object();
    public static int index;
    public static int firstRow;
    public static int firstCol;
    public static int secondRow;
    public static int secondCol;
    public static char first;
    public static char second;

    private PairCipherState() {
    }
}
