// Stand-in for the contactless kernel's transaction runner interface (outside code, not served).
package com.terminal.flow;

import android.os.Parcelable;

import com.terminal.common.SessionSettings;
import com.terminal.transaction.TransactionProperties;

import kotlin.coroutines.Continuation;

public interface TransactionRunner {
    Object run(TransactionProperties properties, SessionSettings settings, Continuation<? super Parcelable> continuation)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException;
}
