// Stand-in for play-services-safetynet (Google Maven only): the attestation response type.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {
    interface AttestationResponse {
    }
}
