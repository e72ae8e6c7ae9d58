/*
 * One downloaded media file row, holding its local path and MIME type, and the size and timestamps
 * used for LRU ordering and size totals.
 */
package com.zalberix.player.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_media")
data class CachedMediaEntity(
    @PrimaryKey val mediaId: String,
    val localPath: String,
    val mimeType: String,
    val sizeBytes: Long,
    val lastAccessedAt: Long,
    val downloadedAt: Long,
)
