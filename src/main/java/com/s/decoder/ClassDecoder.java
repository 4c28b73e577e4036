package com.s.decoder;

/** Class lookup by hidden name; the name table is not in this tree. */
public final class ClassDecoder {
    private ClassDecoder() {
    }

    /**
     * Always throws UnsupportedOperationException for any key, offset and length.
     */
    public static Object decode(char key, int offset, int length) {
        throw new UnsupportedOperationException("class table not in this tree");
    }
}
