/*
 * Immutable media file record; size, dimensions, duration and MIME type are nullable, so callers
 * must handle null.
 */
package com.zalberix.player.data.remote.dto

data class MediaAssetDto(
    val id: String,
    val name: String,
    val originalFilename: String,
    val mediaType: String,
    val mimeType: String?,
    val fileSizeBytes: Long?,
    val filePath: String,
    val width: Int?,
    val height: Int?,
    val durationMs: Int?
)
