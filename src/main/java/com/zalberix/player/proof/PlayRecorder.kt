package com.zalberix.player.proof

/**
 * Destino do registro de prova de veiculação.
 */
fun interface PlayRecorder {
    fun record(play: PlayInfo)

    /**
     * A no-op recorder: every PlayInfo passed to NONE is discarded.
     */
    companion object {
        /** Implementação que não registra nada. */
        val NONE = PlayRecorder {}
    }
}
