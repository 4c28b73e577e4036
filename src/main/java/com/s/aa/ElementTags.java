package com.s.aa;

/** Tags of the data elements in a candidate group; PRIMARY is the application id (4F). */
public enum ElementTags {
    PRIMARY(new byte[]{0x4F});

    private final byte[] tag;

    ElementTags(byte[] tag) {
        this.tag = tag;
    }

    /**
     * Returns the shared array; a write into it changes every later lookup.
     */
    byte[] tag() {
        return tag;
    }
}
