/*
 * Named playlist with its item list; total duration may be null, items may not.
 */
package com.zalberix.player.data.remote.dto

data class PlaylistDto(
    val id: String,
    val name: String,
    val totalDurationMs: Int?,
    val items: List<PlaylistItemDto>
)
