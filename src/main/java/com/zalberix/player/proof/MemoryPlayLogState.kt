package com.zalberix.player.proof

/** In-memory play log state. */
class MemoryPlayLogState : PlayLogState {

    /**
     * Nothing here is persisted, so a new instance restarts at seq 1 from GENESIS.
     */
    override var nextSeq: Long = 1L
    override var lastHash: String = PlayHash.GENESIS

}
