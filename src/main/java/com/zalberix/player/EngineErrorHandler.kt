package com.zalberix.player

import com.zalberix.player.errors.ErrorMessages
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Exception handler for the engine coroutine tree: any uncaught fault is described and passed to
 * the activity's reporter.
 */
class EngineErrorHandler(private val activity: MainActivity) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Reached only for faults no coroutine in the tree caught. The fault is reported and nothing
     * is retried here.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        activity.reporter.report(ErrorMessages.describe(exception))
    }
}
