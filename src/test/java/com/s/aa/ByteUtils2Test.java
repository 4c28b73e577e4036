/*
 * Pins ByteUtils2's byte helpers with worked values: BCD packing, hex conversion, XOR, markers,
 * replacement, bounded copies and wiping. Two out-of-range cases must throw specific exceptions.
 */
package com.s.aa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteUtils2Test {
    @Test
    public void bcdHexMarkersAndCopies() {
        // Two decimal digits per byte, right-aligned: 123456 in six bytes is 00 00 00 12 34 56.
        assertArrayEquals(new byte[]{0, 0, 0, 0x12, 0x34, 0x56}, ByteUtils2.longToBcd(123456L, 6));
        // Too many digits for the width keeps the low ones: 1239999 in two bytes is 99 99.
        assertArrayEquals(new byte[]{(byte) 0x99, (byte) 0x99}, ByteUtils2.longToBcd(1239999L, 2));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, ByteUtils2.hexToBytes("0aFF"));
        assertArrayEquals("0AFF".getBytes(), ByteUtils2.encodeNibbles(new byte[]{0x0A, (byte) 0xFF}));
        // The result has the first array's length; 1^2=3, 2^2=0, and the third byte comes out 0
        // past the shorter operand.
        assertArrayEquals(new byte[]{3, 0, 0}, ByteUtils2.xorBytes(new byte[]{1, 2, 3}, new byte[]{2, 2}));
        assertArrayEquals(new byte[]{';', 1, 2}, ByteUtils2.withLeadingMarker(new byte[]{1, 2}));
        assertArrayEquals(new byte[]{1, 2, '?'}, ByteUtils2.appendMarker(new byte[]{1, 2}));
        assertArrayEquals(new byte[]{9, 2, 9}, ByteUtils2.replaceByte(new byte[]{1, 2, 1}, (byte) 1, (byte) 9));
        assertArrayEquals(new byte[]{1, 2}, ByteUtils2.copyOfMax(new byte[]{1, 2, 3}, 2));
        // copyOfMax only truncates and never pads.
        assertArrayEquals(new byte[]{1, 2}, ByteUtils2.copyOfMax(new byte[]{1, 2}, 5));
        byte[] secret = {1, 2, 3};
        ByteUtils2.wipe(secret);
        assertArrayEquals(new byte[3], secret);
        byte[] dest = new byte[4];
        // Copies two bytes, 6 and 7, with both offsets at 1, leaving the ends of dest untouched.
        ByteUtils2.copyRange(new byte[]{5, 6, 7}, dest, 1, 1, 2);
        assertArrayEquals(new byte[]{0, 6, 7, 0}, dest);
    }

    /** Out-of-range copies and byte formatting need hidden texts (message parts, format pattern). */
    @Test
    public void hiddenTextsStopOutOfRangeCopiesAndFormatting() {
        // A source of two bytes cannot supply two from offset 1; the test expects
        // UnsupportedOperationException rather than an array bounds error.
        assertThrows(UnsupportedOperationException.class, () -> ByteUtils2.copyRange(new byte[2], new byte[2], 1, 0, 2));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ByteUtils2.formatBytes(new byte[]{1}));
    }
}
