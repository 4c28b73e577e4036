/*
 * Resumes a suspended coroutine with a failed Result when the attestation task reports an
 * exception, serving as the failure half of the listener pair that AttestationCallback completes
 * on success.
 */
package com.s.attestation

import android.telephony.cdma.CdmaCellLocation
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation

internal class AttestationFailureListener(
    private val continuation: Continuation<SafetyNetApi.AttestationResponse>
) : OnFailureListener {

    companion object {
        private var primaryCounter = 0
        private var seed = 2508303856908822801L
        private var secondaryCounter = 1
    }

    override fun onFailure(e: Exception) {
        val entry = primaryCounter + 75
        secondaryCounter = entry % 128
        if (entry % 2 != 0) {
            CdmaCellLocation.convertQuartSecToDecDegrees(0)
        } else {
            CdmaCellLocation.convertQuartSecToDecDegrees(0)
        }
        // The task's own exception is passed on, so the awaiting caller sees the original error.
        continuation.resumeWith(Result.failure(e))
        val step = primaryCounter + 67
        secondaryCounter = step % 128
    }
}
