/*
 * Describes one zone as a rectangle placed in percent coordinates, with a stacking index and sort
 * order.
 */
package com.zalberix.player.data.remote.dto

/**
 * Media asset, playlist and widget content each come as a nullable id paired with a nullable
 * nested object.
 */
data class ZoneDto(
    val id: String,
    val name: String,
    val zoneType: String,
    val xPercent: Double,
    val yPercent: Double,
    val widthPercent: Double,
    val heightPercent: Double,
    val zIndex: Int,
    val sortOrder: Int,
    val configJson: Map<String, Any?>?,
    val mediaAssetId: String?,
    val mediaAsset: MediaAssetDto?,
    val playlistId: String?,
    val playlist: PlaylistDto?,
    val widgetId: String?,
    val widget: WidgetDto?
)
