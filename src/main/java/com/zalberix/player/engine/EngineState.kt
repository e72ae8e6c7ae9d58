/*
 * Lists the engine's possible states as a sealed set, so a `when` over them can cover every case;
 * only WaitingActivation and Playing carry data.
 */
package com.zalberix.player.engine

import com.zalberix.player.data.PlayerConfig

sealed interface EngineState {
    data object Starting : EngineState
    /**
     * `pairingUrl` defaults to null, so this state can be built from the activation code alone.
     */
    data class WaitingActivation(val code: String, val pairingUrl: String? = null) : EngineState
    data object Disabled : EngineState
    data object ConnectionError : EngineState
    data object NoContent : EngineState
    data class Playing(val config: PlayerConfig) : EngineState
}
