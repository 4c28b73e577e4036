/*
 * Holds process-wide shared runtime pieces: a cached thread pool, a coroutine dispatcher over it
 * and a scope on that dispatcher. Each piece is created lazily on first access, and creating one
 * pulls in the one before it. A settable status manager is also kept for reporting unexpected
 * disconnects.
 */
package com.s.r

import com.stripe.cots.common.CotsStatusManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

object ReaderRuntime {
    /**
     * Reads statusManager when invoked rather than when created, and does nothing while it is
     * null.
     */
    internal val UnexpectedDisconnect: () -> Unit = { statusManager?.unexpectedDisconnect() }
    private val executorFactory: () -> ExecutorService = { Executors.newCachedThreadPool() }
    private val executorHolder = lazy { executorFactory() }
    /**
     * The cached pool creates threads on demand and reuses idle ones. Nothing here shuts it down.
     */
    val executor: ExecutorService by executorHolder

    private val dispatcherHolder = lazy { executor.asCoroutineDispatcher() }
    val dispatcher: CoroutineDispatcher by dispatcherHolder

    /**
     * CoroutineScope adds a plain Job, so a failing child cancels this scope and all its other
     * children.
     */
    private val scopeHolder = lazy { CoroutineScope(dispatcher) }
    internal val scope: CoroutineScope by scopeHolder

    var statusManager: CotsStatusManager? = null
}
