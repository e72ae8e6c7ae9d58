package com.zalberix.player

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Swallows any exception thrown while sending diagnostics. */
class SendDiagnosticsExceptionHandler(
    key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Exceptions reaching this handler are dropped unlogged, so they skip default
     * uncaught-exception handling.
     */
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        // Deliberately a no-op.
    }
}
