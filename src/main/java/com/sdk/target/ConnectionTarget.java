package com.sdk.target;

/** The reader a connection is made to; no caller uses a member. */
public interface ConnectionTarget {
}
