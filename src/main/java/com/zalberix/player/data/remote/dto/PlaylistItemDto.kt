/*
 * One playlist entry; mediaAsset is nullable even though mediaAssetId is always required.
 */
package com.zalberix.player.data.remote.dto

data class PlaylistItemDto(
    val id: String,
    val sortOrder: Int,
    val durationMs: Int,
    val transitionType: String,
    val transitionDurationMs: Int,
    val mediaAssetId: String,
    val mediaAsset: MediaAssetDto?
)
