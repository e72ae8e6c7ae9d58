/*
 * Reads and writes the cached layout table, which replaceActive keeps to a single active row;
 * observeActive and getActiveNow return whichever row LIMIT 1 yields, or null when the table is
 * empty.
 */
package com.zalberix.player.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.zalberix.player.data.local.entity.CachedLayoutEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CachedLayoutDao {
    @Query("SELECT * FROM cached_layouts LIMIT 1")
    fun observeActive(): Flow<CachedLayoutEntity?>

    @Query("SELECT * FROM cached_layouts LIMIT 1")
    suspend fun getActiveNow(): CachedLayoutEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: CachedLayoutEntity)

    @Query("SELECT * FROM cached_layouts WHERE layoutId = :layoutId LIMIT 1")
    suspend fun getById(layoutId: String): CachedLayoutEntity?

    @Query("DELETE FROM cached_layouts")
    suspend fun deleteAll()

    /**
     * Runs inside one transaction, so a failed insert rolls back the delete and the old layout
     * survives.
     */
    @Transaction
    suspend fun replaceActive(entity: CachedLayoutEntity) {
        deleteAll()
        insert(entity)
    }
}
