package com.sdk.loader;

/** Class lookup by hidden name; the name table is not in this tree. */
public final class ClassResolver {
    private ClassResolver() {
    }

    /**
     * Always throws UnsupportedOperationException for any key, offset and length.
     */
    public static Object resolve(char key, int offset, int length) {
        throw new UnsupportedOperationException("class table not in this tree");
    }
}
