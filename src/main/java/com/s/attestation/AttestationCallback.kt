/*
 * Resumes a suspended coroutine with a SafetyNet attestation response; an instance is itself a
 * function of the response, so it can back a success listener. Counters in the companion object
 * are shared by all instances and stay within 0..127.
 */
package com.s.attestation

import com.google.android.gms.safetynet.SafetyNetApi
import kotlin.coroutines.Continuation

internal class AttestationCallback(
    private val continuation: Continuation<SafetyNetApi.AttestationResponse>
) : (SafetyNetApi.AttestationResponse) -> Unit {

    private fun resume(response: SafetyNetApi.AttestationResponse) {
        val entry = secondaryCounter + 111
        primaryCounter = entry % 128
        if (entry % 2 != 0) {
            continuation.resumeWith(Result.success(response))
        } else {
            continuation.resumeWith(Result.success(response))
            throw ArithmeticException("/ by zero")
        }
        val current = primaryCounter
        // The xor plus the shifted and is carry-free addition, so step equals current + 0x47; for
        // current 1 it is 70 + 2 = 72.
        val step = (current xor 0x47) + ((current and 0x47) shl 1)
        secondaryCounter = step % 128
    }

    override fun invoke(response: SafetyNetApi.AttestationResponse) {
        val entry = secondaryCounter + 45
        primaryCounter = entry % 128
        resume(response)
        val step = primaryCounter + 22 - 1
        secondaryCounter = step % 128
    }

    companion object {
        private var primaryCounter = 1
        private var secondaryCounter = 0
    }
}
