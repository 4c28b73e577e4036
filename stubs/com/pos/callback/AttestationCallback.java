// Stand-in for the reader service's attestation callback type (outside code, not served).
package com.pos.callback;

public interface AttestationCallback {
    void onResult(Object result);
}
