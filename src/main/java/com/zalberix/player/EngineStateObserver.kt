/*
 * Feeds each engine state into an EngineStateRenderer while the caller's coroutine collects.
 */
package com.zalberix.player

internal class EngineStateObserver(
    private val activity: MainActivity,
) {
    suspend fun run() {
        activity.engine.state.collect(EngineStateRenderer(activity))
    }
}
