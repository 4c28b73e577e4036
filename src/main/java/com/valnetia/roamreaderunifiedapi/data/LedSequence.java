package com.valnetia.roamreaderunifiedapi.data;

import java.util.ArrayList;

/**
 * One step of the LED pattern a reader shows while pairing: which of its LEDs are lit.
 */
public class LedSequence {
    private final int ledMask;

    private LedSequence(int ledMask) {
        this.ledMask = ledMask;
    }

    /** True when LED number index (0 is the first) is lit. */
    public boolean isLedOn(int index) {
        // A reply byte holds only bits 0..7, so indexes from 8 up are false. Java masks the shift
        // count, so index 32 tests bit 0 again.
        return (ledMask & (1 << index)) != 0;
    }

    /** One sequence step per reply byte, each byte a bit mask of the lit LEDs. */
    public static ArrayList<LedSequence> getLedSequences(byte[] data) {
        ArrayList<LedSequence> sequences = new ArrayList<>();
        // A null reply gives an empty list.
        if (data != null) {
            for (byte b : data) {
                // & 0xFF keeps the byte unsigned; for example, (byte) 0x81 becomes 129, meaning
                // LEDs 0 and 7 are lit.
                sequences.add(new LedSequence(b & 0xFF));
            }
        }
        return sequences;
    }
}
