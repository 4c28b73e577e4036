/*
 * Sends reader log events, plain info messages and traced operations to one logger obtained for
 * the service class. It also schedules a single flush of pending entries 30 seconds after the
 * object is first initialized.
 */
package com.s.r

import com.stripe.cots.aidlservice.CotsService
import com.stripe.cots.common.CotsLogEvent
import com.stripe.jvmcore.logging.terminal.log.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ReaderLog {
    val logger: Log = Log.getLogger(CotsService::class.java)

    init {
        // The scope is not kept or cancelled anywhere. This flush runs once per initialization of
        // the object, so entries logged after it are not flushed by it.
        CoroutineScope(Dispatchers.IO).launch {
            delay(30000L)
            logger.flushPending()
        }
    }

    fun logEvent(event: CotsLogEvent) {
        val pairs = event.toLoggableValues()
        pairs.joinToString(", ", transform = LogPairFormatter)
        event.event
        // Logs under the event's name, with its loggable values spread as the pair arguments.
        logger.i(event.event, *pairs)
    }

    fun logInfo(message: String) {
        logger.i(message)
    }

    fun startTrace(operationName: String) {
        logger.startOperation(ServiceTrace(operationName), "cots_service_operation")
    }

    /**
     * Both end methods use the same operation label as startTrace. endTrace records a result with
     * a null error.
     */
    fun endTraceWithError(terminalError: Throwable) {
        logger.endOperation(ServiceTraceResult(terminalError), "cots_service_operation")
    }

    fun endTrace() {
        logger.endOperation(ServiceTraceResult(null), "cots_service_operation")
    }

    private val serviceClass: Class<*> = CotsService::class.java
}
