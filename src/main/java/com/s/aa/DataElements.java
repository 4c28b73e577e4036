package com.s.aa;

import java.util.Arrays;
import java.util.List;

/** Finds data elements by tag. */
public final class DataElements {
    private DataElements() {
    }

    /** The first element of the group with the tag, or null. */
    public static DataElement find(List<DataElement> group, ElementTags tag) {
        // Tags compare by content; an empty group gives null and a null group throws.
        for (DataElement element : group) {
            if (Arrays.equals(element.tag(), tag.tag())) {
                return element;
            }
        }
        return null;
    }
}
