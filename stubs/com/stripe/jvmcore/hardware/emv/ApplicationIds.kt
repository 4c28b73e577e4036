// Stand-in for the payment-terminal SDK's jvmcore AID parser (no registry serves it).
package com.stripe.jvmcore.hardware.emv

/** An AID is 5 to 16 bytes written as hex; anything else gives null. */
fun getApplicationIdOrNull(aid: String): ApplicationId? =
    if (aid.length in 10..32 && aid.length % 2 == 0 && aid.all { it.isDigit() || it.uppercaseChar() in 'A'..'F' }) ApplicationId(aid) else null
