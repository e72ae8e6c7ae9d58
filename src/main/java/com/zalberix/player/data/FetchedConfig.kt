/*
 * Bundles a PlayerConfig with a raw string, compared and hashed together as a data class.
 */
package com.zalberix.player.data

data class FetchedConfig(val config: PlayerConfig, val raw: String)
