/*
 * Forwards each collected engine state to the activity's render call, which runs inside the
 * collecting coroutine.
 */
package com.zalberix.player

import com.zalberix.player.engine.EngineState
import kotlinx.coroutines.flow.FlowCollector

internal class EngineStateRenderer(
    private val activity: MainActivity,
) : FlowCollector<EngineState> {
    override suspend fun emit(value: EngineState) {
        activity.render(value)
    }
}
