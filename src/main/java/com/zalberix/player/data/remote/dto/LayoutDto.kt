/*
 * Layout fetched by id, with its dimensions, background colour, optional background image and zone
 * list.
 */
package com.zalberix.player.data.remote.dto

data class LayoutDto(
    val id: String,
    val name: String,
    val description: String?,
    val width: Int,
    val height: Int,
    val backgroundColor: String,
    val backgroundImageId: String?,
    val isActive: Boolean,
    val zones: List<ZoneDto>,
    val createdAt: String?,
    val updatedAt: String?,
)
