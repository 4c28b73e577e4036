// Stand-in for the reader service's xor-cipher state holder (outside code, not served).
package com.pos.cipher;

public final class XorCipherState {
    public static final Object lock = new Object();
    public static int index;

    private XorCipherState() {
    }
}
