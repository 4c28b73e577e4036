/*
 * Pairs an enum value with a text and an EncodedBlob made from the given bytes; a second
 * constructor first turns a throwable into that text. describe and toString join decoded strings
 * with the record's fields. getText and toString step the static counters counter and
 * secondaryCounter, whose starting values the static block sets. decodeName builds from keyBytes
 * the method name that describe calls through reflection.
 */
package com.app.model;

import com.app.text.DecoderState;
import com.s.aa.EncodedBlob;

import java.lang.reflect.InvocationTargetException;

public final class MessageRecord extends EncodedBlob
{

    public MessageRecord( Enum anEnum, Throwable throwable, byte abyte0[] )
        throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        // The throwable is described before this object exists, so describe has to be static to be
        // called inside this(...).
        this( anEnum, describe( throwable ), abyte0);
    }

    private static String describe( Throwable throwable )
        throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        StringBuilder stringbuilder = new StringBuilder();
        // getCanonicalName is null for anonymous and local classes, and append then writes the
        // word null.
        stringbuilder.append( throwable.getClass().getCanonicalName() );
        Object separator[] = new Object[1];
        decode(true, new int[]{}, "", separator);
        stringbuilder.append( ((String) separator[0]).intern() );
        Object obj;
        try {
            Object result[] = new Object[1];
            decodeName(result);
            // The method name comes from decodeName and is called with no arguments on the
            // throwable; its result is cast to String, and an exception it throws is unwrapped
            // from invoke before rethrow.
            obj = (String)Throwable.class.getMethod((String) result[0], new Class[0]).invoke(throwable, new Object[0]);
        } catch (Throwable e) {
            Throwable cause = e.getCause();
            if (cause != null) {
                throw rethrow(cause);
            }
            throw rethrow(e);
        }
        stringbuilder.append( (String) obj );
        return stringbuilder.toString();
    }

    public MessageRecord( Enum anEnum, String s, byte abyte0[] )
    {
        // Hands the bytes to EncodedBlob with the flags false and zero; kind and text are stored
        // as given, null included.
        super(abyte0, false, (byte) 0);
        kind = anEnum;
        text = s;
    }

    public final String getText()
    {
        // Steps the interleaved state counters; on an odd step the division by zero throws.
        int i = counter;
        // With counter at 115 from the static block: k is 194, secondaryCounter becomes 66, and
        // 194 is even, so text is returned.
        secondaryCounter = (i + 95) % 128;
        int k = i + 79;
        secondaryCounter = k % 128;
        if (k % 2 == 0) {
            return text;
        }
        int trap = 85 / 0;
        return text;
    }

    @Override
    public final String toString()
    {


        final StringBuilder stringbuilder = new StringBuilder();
        Object prefix[] = new Object[1];
        decode(false, new int[]{}, "", prefix);
        stringbuilder.append( ((String) prefix[0]).intern() );
        stringbuilder.append( kind );
        Object separator[] = new Object[1];
        decode(true, new int[]{}, "", separator);
        stringbuilder.append( ((String) separator[0]).intern() );
        stringbuilder.append( text );
        Object suffix[] = new Object[1];
        decode(false, new int[]{}, "", suffix);
        stringbuilder.append( ((String) suffix[0]).intern() );


        stringbuilder.append( super.toString() );
        String result = stringbuilder.toString();
        // With secondaryCounter at 66 after getText, i is 87, counter becomes 87, and the result
        // is returned because 87 is odd.
        int i = secondaryCounter + 21;
        counter = i % 128;
        if (i % 2 == 0) {
            throw null;
        }
        return result;
    }

    static void initTable()
    {
        // charTable has no initializer of its own, so this assignment, made from the static block,
        // is the value decode reads.
        charTable = new char[]{};
    }

    // Decodes a slice of the char table into result[0].
    private static void decode(boolean flip, int[] params, String strBytes, Object[] result){
        try {
            byte[] bytes = null;

            if (strBytes != null) bytes = strBytes.getBytes("ISO-8859-1");
            String _duplicate;
            // Same steps and lock as BuildRecord's decode; the flag bytes come from ISO-8859-1,
            // one byte per character, and any failure, checked or not, leaves through rethrow.
            synchronized (DecoderState.lock) {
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
        }catch(Throwable err){
            throw rethrow(err);
        }

        }

    private static byte[] keyBytes = new byte[]{};

    // Builds a ten-byte name from keyBytes into result[0].
    private static void decodeName(Object[] result) {
        byte[] key = keyBytes;
        byte[] nameBytes = new byte[10];
        // Output byte 0 is a start value; byte n, for n from 1 to 9, adds key[n + 3] - 7 to byte n
        // - 1, so keyBytes needs at least 13 entries.
        int keyIndex = 3;
        int value;
        int pos = 0;
        if (key != null) {
            value = 103;
        } else {
            counter = (secondaryCounter + 45) % 128;
            value = 3 + 9 - 7;
            counter = (secondaryCounter + 93) % 128;
        }
        while (true) {
            nameBytes[pos] = (byte) value;
            if (pos == 9) {
                // The constructor with high byte 0 maps each byte b to the char b & 0xFF, so the
                // name has exactly ten characters.
                result[0] = new String(nameBytes, 0);
                return;
            }
            keyIndex++;
            pos++;
            value = value + key[keyIndex] - 7;
            counter = (secondaryCounter + 93) % 128;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Same erased-cast rethrow as in BuildRecord; the return type only serves throw rethrow(x)
        // at call sites.
        throw (T) thrown;
    }

    private static int counter = 1;
    private static int secondaryCounter =0;
    private static char[] charTable;


    private final String text;
    private final Enum kind;
    /**
     * ID is a compile-time constant, so code reading it gets 48 inlined without running this
     * class's static block.
     */
    public static final int ID = 48;

    static {
        // Static initialization follows source order, so this runs after the field initializers
        // above, and the initial counter = 1 is replaced by 115.
        initTable();
        counter = (secondaryCounter + 115) % 128;
    }

}
