/*
 * Lets callers invoke Kotlin Function1 lambdas through static methods; Filters unboxes the result
 * as a Boolean test.
 */
package com.s.ad;

import kotlin.jvm.functions.Function1;

/** Accessors that let the stream adapters call Kotlin lambdas. */
final class OutcomeStreams {
    private OutcomeStreams() {
    }

    static Object access$9800(Function1 function, Object value) {
        return function.invoke(value);
    }

    static final class Filters {
        private Filters() {
        }

        static boolean access$8800(Function1 function, Object value) {
            // Throws ClassCastException if the lambda returns a non-Boolean, or
            // NullPointerException if it returns null.
            return (Boolean) function.invoke(value);
        }
    }
}
