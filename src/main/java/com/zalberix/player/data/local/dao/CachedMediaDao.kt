/*
 * Reads and writes cached media records: lookup by id, a total size, and a list ordered by last
 * access.
 */
package com.zalberix.player.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalberix.player.data.local.entity.CachedMediaEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CachedMediaDao {
    @Query("SELECT * FROM cached_media WHERE mediaId = :mediaId LIMIT 1")
    suspend fun getById(mediaId: String): CachedMediaEntity?

    @Query("SELECT * FROM cached_media WHERE mediaId = :mediaId LIMIT 1")
    fun observeById(mediaId: String): Flow<CachedMediaEntity?>

    /**
     * Least recently accessed entries come first, so a caller can delete from the front of the
     * list until the total size is small enough.
     */
    @Query("SELECT * FROM cached_media ORDER BY lastAccessedAt ASC")
    suspend fun getAllOrderedByLru(): List<CachedMediaEntity>

    /**
     * SQL SUM over an empty table gives NULL, hence the nullable Long.
     */
    @Query("SELECT SUM(sizeBytes) FROM cached_media")
    suspend fun totalSizeBytes(): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: CachedMediaEntity)

    @Query("DELETE FROM cached_media WHERE mediaId = :mediaId")
    suspend fun deleteById(mediaId: String)

    /**
     * Changes only lastAccessedAt; an unknown mediaId updates no row and raises no error.
     */
    @Query("UPDATE cached_media SET lastAccessedAt = :time WHERE mediaId = :mediaId")
    suspend fun touchAccessedAt(mediaId: String, time: Long)

    @Query("DELETE FROM cached_media")
    suspend fun deleteAll()
}
