package com.zalberix.player.data

/** Uma playlist referenciada pelo plano. */
data class PlanPlaylist(
    val playlistId: Long,
    val items: List<ConfigItem>,
)
