/*
 * Adapts a Kotlin Function1 to java.util.function.Predicate; test passes the wrapped function and
 * the tested object to a static helper in OutcomeStreams.Filters, which yields the boolean.
 */
package com.s.ad;

import java.util.function.Predicate;

import kotlin.jvm.functions.Function1;

final class PredicateAdapter implements Predicate {
    private final Function1 function;

    public PredicateAdapter(Function1 function1) {
        this.function = function1;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return OutcomeStreams.Filters.access$8800(this.function, obj);
    }
}
