package com.valnetia.roamreaderunifiedapi.utils;

/**
 * Text clean-up for values read from the reader.
 */
public class StringUtils {
    /** Drops every character outside printable ASCII (NUL padding, control bytes). */
    public static String replaceNonASCIICharacters(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("[^\\x20-\\x7E]", "");
    }
}
