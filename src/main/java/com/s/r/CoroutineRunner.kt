/*
 * Starts a block as a fire-and-forget coroutine in the caller's scope.
 */
package com.s.r

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object CoroutineRunner {
    fun runIn(scope: CoroutineScope, block: () -> Unit) {
        scope.launch {
            block()
        }
    }
}
