/*
 * Wraps one int value whose equals and hashCode depend only on that int, so two Identifiers
 * holding the same number behave alike as map keys. toString runs the private XOR routine decrypt
 * to get a prefix, then appends the value and a closing parenthesis. getValue, hashCode, equals
 * and toString also step the static counters state and counter, which all instances share, each
 * step storing a sum modulo 128.
 */
package com.billing.session;

import android.text.TextUtils;

import com.billing.codec.XorDecoderState;

public final class Identifier {
    private final int value;
    /**
     * Mixed into every character by decrypt together with index times key; only the low 16 bits of
     * the long result survive the cast to char.
     */
    private static long seed = 2970282183154883653L;
    /**
     * Shared by all instances; each update stores a sum of non-negative values modulo 128, so both
     * counters stay in 0..127.
     */
    private static int state = 1;
    private static int counter;

    public Identifier(int value) {
        this.value = value;
    }

    public final int getValue() {
        int result;

        // With counter at its default 0, next is 99 and state becomes 99.
        int next = counter + 99;
        state = next % 128;
        if (next % 2 != 0) {
            result = value;
        } else {
            result = value;
            int trap = 36 / 0;
        }
        return result;
    }

    @Override
    public final int hashCode() {
        int next = state + 49;
        counter = next % 128;
        int parity = next % 2;
        // Integer.hashCode returns the int itself, so the hash equals value and agrees with
        // equals.
        int hashResult = Integer.valueOf(this.value).hashCode();
        int next3 = counter + 15;
        state = next3 % 128;
        if (next3 % 2 == 0) {
            ((Identifier) null).superHashCode();
            throw null;
        }
        return hashResult;
    }

    /**
     * Each character is XORed with (index * shift) ^ seed and the string is stored in out[0]; key
     * must be non-null, because a null key leaves chars null and chars.length then throws
     * NullPointerException.
     */
    private static void decrypt(String key, int shift, Object[] out) {
        char[] chars = key != null ? key.toCharArray() : null;
        String result;
        // XorDecoderState's key and index are shared statics, so the loop holds its lock to stop
        // concurrent callers from overwriting them mid-decode.
        synchronized (XorDecoderState.lock) {
            XorDecoderState.key = shift;
            char[] buffer = new char[chars.length];
            XorDecoderState.index = 0;
            while (XorDecoderState.index < chars.length) {
                buffer[XorDecoderState.index] = (char) (((long) chars[XorDecoderState.index]) ^
                        (((long) (XorDecoderState.index * XorDecoderState.key)) ^ seed));
                XorDecoderState.index++;
            }
            result = new String(buffer);
        }
        out[0] = result;
    }

    @Override
    public final boolean equals(Object o) {
        int start = state;
        int next = start + 19;
        counter = next % 128;
        if (next % 2 != 0) {
            int trap = 54 / 0;
            if (this == o) return true;
        } else {
            if (this == o) return true;
        }
        // Only another Identifier with the same int counts as equal; null fails instanceof and
        // returns false.
        if (!(o instanceof Identifier)) return false;
        Identifier other = (Identifier) o;
        if (this.value != other.value) {
            start += 7;
            counter = start % 128;
            if (start % 2 != 0) throw null;
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        int idx = TextUtils.lastIndexOf("", '0', 0);
        // The per-position multiplier passed to decrypt is 45942 minus the lookup result above.
        int key = 45942 - idx;
        Object[] out = new Object[1];
        decrypt("", key, out);
        String decoded = ((String) out[0]).intern();
        // The decoded prefix comes first, then the decimal value, then ')'; for value 7 the string
        // ends in "7)".
        String str = sb.append(decoded).append(this.value).append(')').toString();
        int next = counter + 43;
        state = next % 128;
        if (next % 2 != 0) {
            return str;
        }
        return str;
    }

    /**
     * Gives Object's identity hash, bypassing this class's value-based override.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
