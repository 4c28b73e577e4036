package com.sdk.params;

/** Parameters of a reader connection; no caller uses a member. */
public interface ConnectionParams {
}
