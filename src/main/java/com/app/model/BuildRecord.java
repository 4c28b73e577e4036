/*
 * Keeps a Registry and a BuildInfo alongside an EncodedBlob made from the given bytes, and renders
 * all three as text. toString joins decoded strings with the build's bytes, which a static method
 * found through reflection converts, then adds the registry and the superclass text. The getters
 * and toString share the static counters state and index, so each result depends on the values
 * that earlier calls left behind.
 */
package com.app.model;

import com.app.text.DecoderState;
import com.s.aa.EncodedBlob;
import com.s.aa.Registry;

import java.io.UnsupportedEncodingException;

public final class BuildRecord extends EncodedBlob
{

    private final Registry sdks;
    private final BuildInfo build;


    /**
     * Hands the bytes to EncodedBlob with the flags true and zero; registry and build are kept
     * without null checks.
     */
    public BuildRecord(Registry registry, BuildInfo build, byte abyte0[] ) {

        super(abyte0, true, (byte) 0);
        sdks = registry;
        this.build = build;
    }

    public final Registry getSdks() {
        // Steps the interleaved state counters; on an even step the division by zero throws.
        int i = state + 49;
        // With state at its initial 1: i is 50, index becomes 50, k is 77 and state becomes 77; 77
        // is odd, so sdks is returned.
        int j = index = i % 128;
        int k = j + 27;
        state = k % 128;
        if (k % 2 != 0) {
            return sdks;
        }
        int trap = 21 / 0;
        return sdks;
    }

    public final BuildInfo getBuild() {
        // Starts from index, not state; with index at its initial 0, state ends at 93, which is
        // odd, so build is returned.
        int i = index;
        state = (i + 51) % 128;
        int k = i + 93;
        state = k % 128;
        if (k % 2 == 0) {
            throw null;
        }
        return build;
    }

    private static int state = 1;
    private static int index =0;
    private static char[] charTable = new char[] {};

    @Override
    public final String toString()
    {
                {

                    try {


                        // Order of output: decoded prefix, converted build bytes, decoded
                        // separator, registry, decoded suffix, then EncodedBlob's own text.
                        final StringBuilder stringbuilder = new StringBuilder();
                        Object[] prefix = new Object[1];
                        decode(true, new int[]{}, null, prefix);
                        stringbuilder.append( ((String) prefix[0]).intern() );
                        byte[] bytes = build.getBytes();
                        int i = state + 21;
                        index = i % 128;

                        // The byte conversion is looked up and invoked by reflection.
                        String encoded;
                        try {
                            Object[] className = new Object[1];
                            decode(true, new int[]{}, "", className);
                            Class<?> encoder = Class.forName( ((String) className[0]).intern() );
                            Object[] methodName = new Object[1];
                            decode(false, new int[]{}, "", methodName);
                            encoded = (String) encoder.getMethod( ((String) methodName[0]).intern(), byte[].class )
                                    .invoke(null, new Object[]{bytes});
                        } catch (Throwable e) {
                            // invoke wraps an exception thrown by the called method, so its cause
                            // is thrown instead; an exception without a cause is thrown as caught,
                            // and the outer catch passes either one through rethrow.
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e;
                        }
                        stringbuilder.append( encoded );

                        Object[] separator = new Object[1];
                        decode(true, new int[]{}, "", separator);
                        stringbuilder.append( ((String) separator[0]).intern() );
                        stringbuilder.append( sdks );
                        Object[] suffix = new Object[1];
                        decode(false, new int[]{}, "", suffix);
                        stringbuilder.append( ((String) suffix[0]).intern() );
                        stringbuilder.append( super.toString() );
                        String text = stringbuilder.toString();

                        // text is returned only when state + 123 is odd, that is when state is
                        // even.
                        int j = state + 123;
                        index = j % 128;
                        if (j % 2 != 0) {
                            throw null;
                        }
                        return text;

                    } catch (Throwable undeclared) {
                        throw rethrow(undeclared);
                    }
                }
    }

    // Decodes a slice of the char table into result[0].
    private static void decode(boolean flip, int[] params,String strBytes,Object[] result) throws UnsupportedEncodingException {
        byte[] bytes = null;
        if (strBytes != null) bytes = strBytes.getBytes("");
        String _duplicate;
        // DecoderState.position is a static loop index shared with MessageRecord's decode, so
        // every loop over it must run while this lock is held.
        synchronized (DecoderState.lock) {
            // params needs four entries: the start in charTable, the length, an amount subtracted
            // from each character and a left rotation.
            int offset = params[0];
            int len = params[1];
            int rot = params[2];
            int key = params[3];

            char[] multiDe = charTable;
            char[] plain = new char[len];
            System.arraycopy(multiDe, offset, plain, 0, len);
            if (bytes != null) {
                char[] diff = new char[len];
                int last = 0;
                for (DecoderState.position = 0; DecoderState.position < len; DecoderState.position++) {
                    if (bytes[DecoderState.position] == 1) {
                        // When flag bytes are given, each output is twice the input plus its flag
                        // minus the previous output: inputs 3 and 5 with flags 1 and 0 give 7,
                        // then 3.
                        diff[DecoderState.position] = (char) ((plain[DecoderState.position] << 1) + 1 - last);
                    } else {
                        diff[DecoderState.position] = (char) ((plain[DecoderState.position] << 1) - last);
                    }
                    last = diff[DecoderState.position];
                }
                plain = diff;
            }
            if (key > 0) {
                char[] dup = new char[len];
                System.arraycopy(plain, 0, dup, 0, len);
                // Rotates left by key: abcde with key 2 gives k = 3 and the result cdeab; key may
                // not exceed len.
                int k = len - key;
                System.arraycopy(dup, 0, plain, k, key);
                System.arraycopy(dup, key, plain, 0, k);
            }

            if (flip) {
                char[] dup = new char[len];
                for (DecoderState.position = 0; DecoderState.position < len; DecoderState.position++) {
                    dup[DecoderState.position] = plain[len - DecoderState.position - 1];
                }
                plain = dup;
            }

            if (rot > 0) {
                for (DecoderState.position = 0; DecoderState.position < len; DecoderState.position++) {
                    plain[DecoderState.position] = (char) (plain[DecoderState.position] - params[2]);
                }
            }

            _duplicate = new String(plain);
        }
        result[0] = _duplicate;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets any throwable leave unwrapped; the RuntimeException return type
        // only lets callers write throw rethrow(x).
        throw (T) thrown;
    }


}
