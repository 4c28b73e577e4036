package com.sdk.di;

import android.os.Parcelable;

import com.sdk.params.ConnectionParams;
import com.sdk.target.ConnectionTarget;

import kotlin.coroutines.Continuation;

/**
 * The extra trailing parameter and the Object return follow the Kotlin suspend-function calling
 * convention.
 */
public interface Connector {

    // Suspending call: the result is delivered as a Parcelable through the continuation.
    Object connect(ConnectionTarget target, ConnectionParams params, Continuation<? super Parcelable> continuation)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException;

}
