/*
 * Keeps a size-capped on-disk media cache in step with a table of cached entries. ensureCached
 * first evicts the least recently used files above the cap, sparing the given playlist ids, then
 * enqueues a WorkManager download for each item that lacks a cached file still on disk. Lookups
 * only return a path whose file still exists. localPathFor also deletes stale rows and updates the
 * access time. clearAll deletes the media folder and every row.
 */
package com.zalberix.player.data.repository

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.zalberix.player.data.local.dao.CachedMediaDao
import com.zalberix.player.domain.usecase.DownloadMediaWorker
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class MediaCacheRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cachedMediaDao: CachedMediaDao
) {
    companion object {
        private const val TAG = "MediaCacheRepository"
        /**
         * 500 * 1024 * 1024 = 524,288,000 bytes. The L suffix keeps the arithmetic in Long.
         */
        private const val MAX_CACHE_BYTES = 500L * 1024 * 1024  // 500 MB
        private const val MB = 1024 * 1024L
    }

    /**
     * Given a list of media items in the current playlist, ensures all are
     * downloading (or already cached). Returns immediately; downloads run
     * in background via WorkManager.
     */
    suspend fun ensureCached(items: List<MediaDescriptor>) {
        if (items.isEmpty()) return

        // Run eviction first if we're over the limit
        val keepIds = items.map { it.mediaId }.toSet()
        // Eviction runs before any download is queued. The playlist ids are passed as protected,
        // so the items about to be fetched or played are never deleted to make room.
        evictIfNeeded(keepIds)

        val wm = WorkManager.getInstance(context)
        val constraints = Constraints.Builder()
            .setRequiresStorageNotLow(true)
            .build()

        var enqueued = 0
        // distinctBy keeps only the first descriptor for each id, so duplicate ids queue a single
        // download.
        for (item in items.distinctBy { it.mediaId }) {
            val existing = cachedMediaDao.getById(item.mediaId)
            // A row whose file has vanished from disk does not count as cached, so that item is
            // downloaded again.
            if (existing != null && File(existing.localPath).exists()) continue

            val workData = Data.Builder()
                .put("media_id", item.mediaId)
                .put("media_type", item.mediaType)
                .put("mime_type", item.mimeType)
                .put("file_size", item.fileSizeBytes ?: -1L)
                .build()

            val request = OneTimeWorkRequestBuilder<DownloadMediaWorker>()
                .setInputData(workData)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("media-download")
                .build()

            // The work name is unique per media id and uses KEEP, so a download already queued or
            // running for that id is left as it is and this request is dropped. enqueued still
            // counts it.
            wm.enqueueUniqueWork(
                "download-" + item.mediaId,
                ExistingWorkPolicy.KEEP,
                request
            )
            enqueued++
        }

        if (enqueued > 0) Log.i(TAG, "Enqueued $enqueued download(s)")
    }

    /** Returns local file path if media is cached and the file still exists on disk. */
    fun observeLocalPath(mediaId: String): Flow<String?> =
        cachedMediaDao.observeById(mediaId).map { entity ->
            entity?.localPath?.takeIf { File(it).exists() }
        }

    suspend fun localPathFor(mediaId: String): String? {
        val entity = cachedMediaDao.getById(mediaId) ?: return null
        if (!File(entity.localPath).exists()) {
            cachedMediaDao.deleteById(mediaId) // clean up stale record
            return null
        }
        cachedMediaDao.touchAccessedAt(mediaId, System.currentTimeMillis())
        return entity.localPath
    }

    /**
     * LRU eviction: deletes oldest-accessed files until total size is under
     * [MAX_CACHE_BYTES], never touching currently active media.
     */
    suspend fun evictIfNeeded(protectedIds: Set<String> = emptySet()) {
        // When the DAO gives a null total, the method returns without evicting anything.
        val total = cachedMediaDao.totalSizeBytes() ?: return
        if (total <= MAX_CACHE_BYTES) return

        Log.i(TAG, "Cache ${total / MB}MB > 500MB limit — evicting LRU files")
        val candidates = cachedMediaDao.getAllOrderedByLru()
        var freed = 0L

        for (entity in candidates) {
            // Evicts only until the size left is at or under the cap. For example, at 600 MB,
            // evicting 80 MB and then 30 MB leaves 490 MB, and the loop stops.
            if (total - freed <= MAX_CACHE_BYTES) break
            // Skipped protected items can leave the cache still above the cap when the loop ends.
            if (entity.mediaId in protectedIds) continue

            val file = File(entity.localPath)
            // The row is removed and the size counted only if the file is actually deleted. A file
            // that cannot be deleted keeps its row.
            if (file.delete()) {
                freed += entity.sizeBytes
                cachedMediaDao.deleteById(entity.mediaId)
                Log.d(TAG, "Evicted ${file.name} (${entity.sizeBytes / 1024} KB)")
            }
        }
        Log.i(TAG, "Freed ${freed / MB}MB via LRU eviction")
    }

    suspend fun clearAll() {
        // Only the media_cache folder under filesDir is removed. The rows are deleted after the
        // files.
        val mediaFolder = File(context.filesDir, "media_cache")
        mediaFolder.deleteRecursively()
        cachedMediaDao.deleteAll()
        Log.i(TAG, "Media cache cleared")
    }

    data class MediaDescriptor(
        val mediaId: String,
        val mediaType: String?,
        val mimeType: String?,
        val fileSizeBytes: Long?
    )
}
