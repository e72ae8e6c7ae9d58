package com.zalberix.player.data

/**
 * Le programme hors ligne : les fenêtres de validité et les playlists
 * auxquelles elles renvoient.
 */
data class OfflinePlan(
    val version: Long,
    val generatedAtMs: Long,
    val untilMs: Long,
    val segments: List<PlanSegment>,
    val playlists: List<PlanPlaylist>) {

    /** Fenêtre couvrant l'instant [nowMs], ou null. */
    fun segmentAt(nowMs: Long): PlanSegment? =
        segments.firstOrNull { nowMs >= it.fromMs && nowMs < it.toMs }

    /** Les éléments du playlist demandé ([playlistId] null ou inconnu ⇒ liste vide). */
    fun itemsOf(playlistId: Long?): List<ConfigItem> =
        playlists.firstOrNull { it.playlistId == playlistId }?.items ?: emptyList()

    /** Tous les médias du plan, dédoublonnés par mediaId. */
    fun allItems(): List<ConfigItem> =
        playlists.flatMap { it.items }.distinctBy { it.mediaId }
}
