/*
 * IllegalArgumentException subtype that carries only a message string.
 */
package com.sdk.errors;

public final class InvalidArgumentException extends IllegalArgumentException {

    public InvalidArgumentException(String string) {
        super(string);
    }
}
