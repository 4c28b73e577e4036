package com.s.ad;

/** Exposed by the app component; its purpose is not shown by any caller, so it has no members. */
public interface BillingClient {
}
