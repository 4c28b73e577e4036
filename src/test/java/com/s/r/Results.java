package com.s.r;

import android.os.Parcelable;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** Test helper: waits for the result published on ResultChannel. */
public final class Results {
    private Results() {
    }

    public static Parcelable await() throws InterruptedException {
        return (Parcelable) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> ResultChannel.awaitResult(continuation));
    }
}
