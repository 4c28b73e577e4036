/*
 * Adapts a Kotlin Function1 to java.util.function.Function; apply hands the wrapped function and
 * its argument to a static helper on OutcomeStreams and returns that helper's result.
 */
package com.s.ad;

import java.util.function.Function;

import kotlin.jvm.functions.Function1;

final class FunctionAdapter implements Function {
    private final Function1 function;

    public FunctionAdapter(Function1 function1) {
        this.function = function1;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return OutcomeStreams.access$9800(this.function, obj);
    }
}
