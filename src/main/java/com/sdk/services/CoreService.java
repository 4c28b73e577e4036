package com.sdk.services;

/** The SDK's core service as the app component exposes it; no caller uses a member. */
public interface CoreService {
}
