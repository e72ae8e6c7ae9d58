/*
 * One cached layout row, keyed by layoutId, holding the raw JSON, its manifest version and the
 * fetch time.
 */
package com.zalberix.player.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_layouts")
data class CachedLayoutEntity(
    @PrimaryKey val layoutId: String,
    val layoutJson: String,
    val manifestVersion: String,
    val fetchedAt: Long,
)
