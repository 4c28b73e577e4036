/*
 * Decrypts a wrapped stream in 8-byte blocks with a Feistel-style round function, keyed by the
 * constructor's key parts, round count and mode. e() refills the block on demand. It takes the
 * lookahead value held in j as byte 0, pulls seven more bytes, decrypts them with d(), then
 * fetches the next lookahead so it can tell whether this block is the last one. Reads serve bytes
 * from e between positions b and g. The wrapped stream's methods are called reflectively, by a
 * name that Billing builds from the static table.
 */
package com.sylatix.terminalsdk.internal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class i extends FilterInputStream {
    public static int Build = 0;
    /**
     * The formula's value, 40503, exceeds the short range, so the cast stores -25033. The key
     * schedule adds it, and each round multiplies it.
     */
    private static final short d;
    private static byte[] Dashboard;

    /**
     * Lookahead value from the wrapped stream; Integer.MAX_VALUE means it has not been fetched
     * yet.
     */
    private int j = Integer.MAX_VALUE;
    /**
     * g is the count of valid bytes in e, and b is the read position. Both start at 8, so the
     * first access triggers a refill.
     */
    private int g;
    private int b;
    /**
     * f, m, l and o are the round keys set by a(...).
     */
    private int f;
    private int m;
    private int l;
    private int o;
    private int i;
    private int h;
    /**
     * e holds the current block, and c holds the chaining vector: the IV first, then the previous
     * ciphertext. a is a copy of the ciphertext.
     */
    private byte[] e = new byte[8];
    private byte[] c = new byte[8];
    private byte[] a = new byte[8];

    static {
        // Runs in the static initializer so the table is filled before any name is built.
        As();
        d = (short) (int) ((Math.sqrt(5.0) - 1.0) * Math.pow(2.0, 15.0));
    }

    public i(InputStream inputStream, int[] keyParts, int key3, byte[] initialIv, int rounds, int mode) throws IOException {
        super(inputStream);
        this.b = 8;
        this.g = 8;
        // The round count is clamped to 5 to 16; for example, 3 becomes 5 and 20 becomes 16.
        this.h = Math.min(Math.max(rounds, 5), 16);
        this.i = mode;
        if (mode == 3) {
            // Only mode 3 reads initialIv, and it then needs at least 8 bytes.
            System.arraycopy(initialIv, 0, this.c, 0, 8);
        }
        // keyParts[1] is masked so its sign cannot fill the high half; for example, {1, -1} gives
        // 0x00000001FFFFFFFF.
        a(((keyParts[0] & 0xffffffffL) << 32) | (keyParts[1] & 0xffffffffL), key3);
    }

    static void As() {
        Dashboard = new byte[]{4, 78, 106, -114, 8, -1, -8};
        Build = 44;
    }

    /** Decodes a name from the byte table into out[0]. */
    private static void Billing(int start, int length, byte blockMode, Object[] out) {
        // Each output byte starts from start * 3 + 114 and then drops by the next table entry plus
        // 5. The array holds length * 4 + 4 bytes, and new String(bytes, 0) turns each byte into a
        // char with a zero high byte.
        int tableIndex = 3 - (blockMode * 3);
        byte[] bytes = new byte[(length * 4) + 4];
        byte[] byteTable = Dashboard;
        int len = (start * 3) + 114;
        int last = bytes.length - 1;
        int byteIdx = 0;
        if (byteTable == null) {
            len = last - len - 5;
        }
        while (true) {
            tableIndex++;
            bytes[byteIdx] = (byte) len;
            int byteIdx2 = byteIdx + 1;
            // The byte is stored before the end test, so the final slot is filled too.
            if (byteIdx == last) {
                out[0] = new String(bytes, 0);
                return;
            } else {
                len = len - byteTable[tableIndex] - 5;
                byteIdx = byteIdx2;
            }
        }
    }

    private void a(long keyParts) {
        this.f = (int) keyParts;
        // d * (key >> 3) is computed as a long, and m keeps bits 32 to 63 of the product.
        this.m = (int) (d * (keyParts >> 3) >> 32);
        this.l = (int) (keyParts >> 32);
        this.o = (int) ((keyParts >> 3) + d);
    }

    /**
     * A non-zero key3 is mixed into m and l, and here o takes the high key half instead of l.
     */
    private void a(long keyParts, int mode) {
        if (mode == 0) {
            a(keyParts);
            return;
        }
        this.f = (int) keyParts;
        this.m = this.f * mode;
        this.l = mode ^ this.f;
        this.o = (int) (keyParts >> 32);
    }

    private void b() {
        for (int i = 0; i < 8; i++) {
            byte[] blockBytes = this.e;
            blockBytes[i] = (byte) (blockBytes[i] ^ this.c[i]);
        }
    }

    private void d() {
        // The ciphertext is saved first because e is decrypted in place.
        if (this.i == 3) {
            byte[] blockBytes = this.e;
            System.arraycopy(blockBytes, 0, this.a, 0, blockBytes.length);
        }
        byte[] blockBytes2 = this.e;
        // Bytes are read big-endian, and the masks strip the sign extension from each byte.
        int v0 = ((blockBytes2[0] << 24) & -16777216) + ((blockBytes2[1] << 16) & 16711680) + ((blockBytes2[2] << 8) & 65280) + (blockBytes2[3] & 255);
        byte[] blockBytes3 = this.e;
        int v1 = ((blockBytes3[4] << 24) & -16777216) + ((blockBytes3[5] << 16) & 16711680) + ((blockBytes3[6] << 8) & 65280) + (blockBytes3[7] & 255);
        // The multiplier h - r counts down from h to 1; for example, with h = 5 the rounds use d*5
        // through d*1.
        for (int r = 0; r < this.h; r++) {
            // In Java, + binds tighter than ^, so this reads v1 -= ((h-r)*d + v0) ^ ((v0 << 4) +
            // l) ^ ((v0 >>> 5) + o).
            v1 -= (this.h - r) * d + v0 ^ (v0 << 4) + this.l ^ (v0 >>> 5) + this.o;
            // By the same precedence, this is v0 -= ((v1 << 4) + f) ^ (d*(h-r) + v1) ^ ((v1 >>> 5)
            // + m).
            v0 -= (v1 << 4) + this.f ^ d * (this.h - r) + v1 ^ (v1 >>> 5) + this.m;
        }
        byte[] out = this.e;
        out[0] = (byte) (v0 >> 24);
        out[1] = (byte) (v0 >> 16);
        out[2] = (byte) (v0 >> 8);
        out[3] = (byte) v0;
        out[4] = (byte) (v1 >> 24);
        out[5] = (byte) (v1 >> 16);
        out[6] = (byte) (v1 >> 8);
        out[7] = (byte) v1;
        // In mode 3 the plaintext is XORed with c, and the saved ciphertext then becomes c for the
        // next block.
        if (this.i == 3) {
            b();
            byte[] in = this.a;
            System.arraycopy(in, 0, this.c, 0, in.length);
        }
    }

    private int e() throws IOException {
        try {
            int filled = 1;
            // The lookahead is fetched only once here; after that, each refill fetches the next
            // one.
            if (this.j == Integer.MAX_VALUE) {
                int byteCnt;
                // Looks up the stream method by its encoded name and calls it reflectively.
                try {
                    byte nameSeed = (byte) (Dashboard[5] + 1);
                    Object[] name = new Object[1];
                    Billing(nameSeed, nameSeed, nameSeed, name);
                    byteCnt = (Integer) InputStream.class.getMethod((String) name[0], (Class<?>[]) null)
                            .invoke(this.in, (Object[]) null);
                } catch (Throwable t) {
                    // Unwraps the reflection wrapper so the wrapped stream's own exception is the
                    // one thrown.
                    Throwable cause = t.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw t;
                }
                this.j = byteCnt;
            }
            if (this.b == 8) {
                byte[] blockBuf = this.e;
                int bHead = this.j;
                blockBuf[0] = (byte) bHead;
                // A negative lookahead at a block boundary means no block can start, so it is
                // rejected.
                if (bHead < 0) {
                    throw new IllegalStateException("unexpected block size");
                }
                // Loops because the three-argument call may return fewer bytes than asked. A
                // result of zero or less stops the loop, and a short block throws.
                while (filled < 8) {
                    int br;
                    try {
                        Object[] args = new Object[3];
                        args[2] = 8 - filled;
                        args[1] = filled;
                        args[0] = this.e;
                        byte nameSeed = (byte) (Dashboard[5] + 1);
                        Object[] name = new Object[1];
                        Billing(nameSeed, nameSeed, nameSeed, name);
                        br = (Integer) InputStream.class
                                .getMethod((String) name[0], byte[].class, int.class, int.class).invoke(this.in, args);
                    } catch (Throwable t) {
                        Throwable cause = t.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw t;
                    }
                    if (br <= 0) {
                        break;
                    }
                    filled += br;
                }
                if (filled < 8) {
                    throw new IllegalStateException("unexpected block size");
                }
                d();
                int nextBytes;
                try {
                    byte nameSeed = (byte) (Dashboard[5] + 1);
                    Object[] name = new Object[1];
                    Billing(nameSeed, nameSeed, nameSeed, name);
                    nextBytes = (Integer) InputStream.class.getMethod((String) name[0], (Class<?>[]) null)
                            .invoke(this.in, (Object[]) null);
                } catch (Throwable t) {
                    Throwable cause = t.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw t;
                }
                this.j = nextBytes;
                this.b = 0;
                // When no further value follows, the last decrypted byte tells how many trailing
                // bytes to drop; for example, e[7] = 3 gives g = 5.
                this.g = nextBytes < 0 ? 8 - (this.e[7] & 255) : 8;
            }
            return this.g;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public int available() throws IOException {
        e();
        // Refilling first means a boundary reports the fresh block rather than 0.
        return this.g - this.b;
    }

    @Override
    public boolean markSupported() {
        // Block and chaining state cannot be rewound.
        return false;
    }

    @Override
    public int read() throws IOException {
        e();
        int bp = this.b;
        // Once b reaches g it returns -1. After a short final block, b never reaches 8 again, so
        // no further refill is attempted.
        if (bp >= this.g) {
            return -1;
        }
        this.b = bp + 1;
        return this.e[bp] & 255;
    }

    @Override
    public int read(byte[] dst, int off, int len) throws IOException {
        // Copies one byte at a time. With len 0 it returns 0 without touching the stream.
        int last = off + len;
        for (int i = off; i < last; i++) {
            e();
            int bp = this.b;
            if (bp >= this.g) {
                // Returns the number of bytes copied, i - off; for example, off 2 and len 10
                // stopping at i 7 returns 5.
                return i == off ? -1 : len - (last - i);
            }
            this.b = bp + 1;
            dst[i] = this.e[bp];
        }
        return len;
    }

    @Override
    public long skip(long n) throws IOException {
        try {
            long i = 0;
            // Calls the same reflectively named no-argument method as e(), but on this stream
            // instead of the wrapped one. It counts calls until the method returns -1 or n is
            // reached, and any n of 0 or less returns 0.
            while (i < n) {
                int value;
                try {
                    byte nameSeed = (byte) (Dashboard[5] + 1);
                    Object[] name = new Object[1];
                    Billing(nameSeed, nameSeed, nameSeed, name);
                    value = (Integer) InputStream.class.getMethod((String) name[0], (Class<?>[]) null)
                            .invoke(this, (Object[]) null);
                } catch (Throwable t) {
                    Throwable cause = t.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw t;
                }
                if (value == -1) {
                    break;
                }
                i++;
            }
            return i;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable, checked or not, reaches
        // the caller unchanged.
        throw (T) thrown;
    }
}
