package com.zalberix.player.sync

import com.zalberix.player.data.PlayerConfig

/** Grava o último config bruto. */
interface ConfigStore {
    /**
     * Null means nothing is saved, and ConfigSync then always asks for a sync.
     */
    fun load(): PlayerConfig?
    fun save(raw: String)
    fun clear()
}
