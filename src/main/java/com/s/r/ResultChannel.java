/*
 * Passes one Parcelable result between coroutines through a shared state flow: publish stores it,
 * clear resets it to null and awaitResult waits for it. Because a state flow keeps only its latest
 * value, a result published before the wait is still seen.
 */
package com.s.r;

import android.os.Parcelable;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class ResultChannel {

    public static final ResultChannel INSTANCE = new ResultChannel();

    private static final MutableStateFlow<Parcelable> flow = StateFlowKt.MutableStateFlow(null);

    private ResultChannel() {
    }

    /**
     * Without this reset, awaitResult returns any earlier result at once.
     */
    public static void clear() {
        flow.setValue(null);
    }

    public static void publish(Parcelable parcelable) {
        flow.setValue(parcelable);
    }

    // Suspends until a non-null value has been published.
    public static Object awaitResult(Continuation<? super Parcelable> continuation) {
        return FlowKt.first(FlowKt.filterNotNull((Flow) flow), continuation);
    }
}
