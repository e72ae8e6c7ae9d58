/*
 * Room database with one table for cached layouts and one for cached media, each reached through
 * its own DAO; exportSchema is off, so Room writes no schema file.
 */
package com.zalberix.player.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.zalberix.player.data.local.dao.CachedLayoutDao
import com.zalberix.player.data.local.dao.CachedMediaDao
import com.zalberix.player.data.local.entity.CachedLayoutEntity
import com.zalberix.player.data.local.entity.CachedMediaEntity

@Database(
    entities = [CachedLayoutEntity::class, CachedMediaEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun cachedLayoutDao(): CachedLayoutDao
    abstract fun cachedMediaDao(): CachedMediaDao
}
