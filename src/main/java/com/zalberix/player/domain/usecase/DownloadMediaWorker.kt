/*
 * Downloads one media item from the configured server into app-private storage as a WorkManager
 * coroutine job, and records it in the cached-media table. doWork reads the input data and returns
 * early if the item is already on disk or free space is low. Otherwise it runs downloadToCache on
 * the IO dispatcher. That method first gets a media token, then requests the original stream with
 * the token as a query parameter. It writes the stream to a temp file, checks its size and renames
 * it into an images or videos folder before upserting the row.
 */
package com.zalberix.player.domain.usecase

import android.content.Context
import android.util.Log

import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.zalberix.player.data.local.dao.CachedMediaDao
import com.zalberix.player.data.local.entity.CachedMediaEntity
import com.zalberix.player.util.SecurePrefs
import com.zalberix.player.util.StorageMetrics

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

@HiltWorker
class DownloadMediaWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val okHttpClient: OkHttpClient,
    private val cachedMediaDao: CachedMediaDao,
    private val securePrefs: SecurePrefs,
    private val storageMetrics: StorageMetrics,
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "DownloadMediaWorker"

        /**
         * Input-data keys the enqueuing side must use; only KEY_MEDIA_ID is required, and
         * KEY_ERROR is written to failure output.
         */
        const val KEY_MEDIA_ID = "media_id"
        const val KEY_MEDIA_TYPE = "media_type"
        const val KEY_MIME_TYPE = "mime_type"
        const val KEY_FILE_SIZE = "file_size"
        const val KEY_ERROR = "error"

        private const val CACHE_DIR = "media_cache"
        /**
         * Only consulted for thrown exceptions; Result.retry returned directly by downloadToCache
         * does not check it.
         */
        private const val MAX_RETRIES = 2
        private const val MIN_FREE_MB = 100L

        private const val BUFFER_SIZE = 8192
    }

    override suspend fun doWork(): Result {
        val mediaId = inputData.getString(KEY_MEDIA_ID) ?: return Result.failure()
        val mediaType = inputData.getString(KEY_MEDIA_TYPE)
        val mimeType = inputData.getString(KEY_MIME_TYPE)
        // -1 means "unknown" and disables the size check, which only runs when expectedBytes > 0.
        val fileSize = inputData.getLong(KEY_FILE_SIZE, -1L)

        // Skip if already cached and on disk
        val existing = cachedMediaDao.getById(mediaId)
        // A row whose file has been deleted falls through to a fresh download, and the later
        // upsert replaces that row.
        if (existing != null && File(existing.localPath).exists()) {
            Log.d(TAG, "Already cached: $mediaId")
            return Result.success()
        }

        // Check free space
        if (storageMetrics.freeMb() < MIN_FREE_MB) {
            Log.w(TAG, "Insufficient free storage — skipping download of $mediaId")
            return Result.failure(workDataOf(KEY_ERROR to "Insufficient storage"))
        }

        return withContext(Dispatchers.IO) {
            try {
                downloadToCache(mediaId, mediaType, mimeType, fileSize)
            } catch (e: Exception) {
                Log.e(TAG, "Download failed for $mediaId (attempt ${runAttemptCount + 1}): ${e.message}")
                // runAttemptCount starts at 0, so attempts 0 and 1 retry and a third failure
                // (count 2) fails.
                if (runAttemptCount < MAX_RETRIES) Result.retry() else Result.failure()
            }
        }
    }

    private suspend fun downloadToCache(
        mediaId: String,
        mediaType: String?,
        mimeType: String?,
        expectedBytes: Long,
    ): Result {
        val serverUrl = securePrefs.getServerUrl()
            ?: return Result.failure(workDataOf(KEY_ERROR to "Server URL not configured"))
        val baseUrl = serverUrl.trimEnd('/')
        // A missing token is treated as transient, so the work is retried rather than failed.
        val mediaToken = fetchMediaToken(baseUrl) ?: return Result.retry()

        val downloadUrl = "$baseUrl/api/v1/media/$mediaId/stream/original"
            .toHttpUrlOrNull()
            ?.newBuilder()
            ?.addQueryParameter("mediaToken", mediaToken)
            ?.build()
            ?: return Result.failure(workDataOf(KEY_ERROR to "Invalid media download URL"))

        val response = okHttpClient.newCall(
            Request.Builder().url(downloadUrl).get().build()
        ).execute()

        if (!response.isSuccessful) {
            Log.w(TAG, "HTTP ${response.code} for $mediaId")
            // The unread body must be closed before returning; response.code stays readable
            // afterwards.
            response.close()
            // Client errors are permanent, for example 404 fails and 503 retries.
            return if (response.code in 400..499) Result.failure() else Result.retry()
        }

        // Write to media_cache/{images|videos}/{mediaId}{ext}
        val cacheRoot = File(applicationContext.filesDir, CACHE_DIR)
        // A null or non-video type lands in images, so unknown media is stored there.
        val subDir = if (mediaType == "video" || mimeType?.startsWith("video/") == true) "videos" else "images"
        val destDir = File(cacheRoot, subDir).also { it.mkdirs() }
        val tmpDir = File(cacheRoot, "tmp").also { it.mkdirs() }

        val ext = extensionFor(mediaType, mimeType)
        val finalFile = File(destDir, "$mediaId$ext")
        // A random temp name keeps partial data out of the final path until the rename succeeds.
        val tmpFile = File(tmpDir, "${UUID.randomUUID()}.tmp")

        var bytesWritten = 0L
        // use closes the body stream; a null body skips the copy and retries.
        response.body?.byteStream()?.use { input ->
            FileOutputStream(tmpFile).use { output ->
                val buffer = ByteArray(BUFFER_SIZE)
                var n: Int
                while (input.read(buffer).also { n = it } != -1) {
                    output.write(buffer, 0, n)
                    bytesWritten += n
                }
            }
        } ?: run {
            Log.w(TAG, "Empty response body for $mediaId")
            return Result.retry()
        }

        // Validate size if expected
        if (expectedBytes > 0 && bytesWritten != expectedBytes) {
            Log.w(TAG, "Size mismatch for $mediaId: got $bytesWritten expected $expectedBytes")
            tmpFile.delete()
            return Result.retry()
        }

        // Even with no expected size, an empty download is not cached.
        if (bytesWritten == 0L) {
            tmpFile.delete()
            return Result.retry()
        }

        // Atomic rename: tmp → final
        if (!tmpFile.renameTo(finalFile)) {
            tmpFile.delete()
            Log.w(TAG, "Rename failed for $mediaId")
            return Result.retry()
        }

        // The MIME type falls back to application/octet-stream when none was supplied; both
        // timestamps start equal.
        cachedMediaDao.upsert(
            CachedMediaEntity(
                mediaId = mediaId,
                localPath = finalFile.absolutePath,
                mimeType = mimeType ?: "application/octet-stream",
                sizeBytes = bytesWritten,
                downloadedAt = System.currentTimeMillis(),
                lastAccessedAt = System.currentTimeMillis(),
            )
        )

        Log.i(TAG, "Downloaded $mediaId → ${finalFile.name} (${bytesWritten / 1024} KB)")
        return Result.success()
    }

    /**
     * Exact MIME matches win, then mediaType; for example "video/quicktime" with mediaType "video"
     * gives ".mp4", and two nulls give ".bin".
     */
    private fun extensionFor(mediaType: String?, mimeType: String?) = when {
        mimeType == "video/mp4"     -> ".mp4"
        mimeType == "video/webm"    -> ".webm"
        mimeType == "video/x-matroska" -> ".mkv"
        mimeType == "image/jpeg"    -> ".jpg"
        mimeType == "image/png"     -> ".png"
        mimeType == "image/webp"    -> ".webp"
        mimeType == "image/gif"     -> ".gif"
        mediaType == "video"        -> ".mp4"
        mediaType == "image"        -> ".jpg"
        else                        -> ".bin"
    }

    /**
     * Returns null for an unparsable URL, a non-2xx status or a blank body. A non-JSON body makes
     * JSONObject throw, which reaches doWork's catch and counts against MAX_RETRIES.
     */
    private fun fetchMediaToken(baseUrl: String): String? {
        val endpoint = "$baseUrl/api/v1/auth/media-token".toHttpUrlOrNull() ?: return null
        val response = okHttpClient.newCall(Request.Builder().url(endpoint).get().build()).execute()
        response.use {
            if (!it.isSuccessful) {
                Log.w(TAG, "Media token request failed with HTTP ${it.code}")
                return null
            }

            val body = it.body?.string().orEmpty()
            if (body.isBlank()) return null

            val json = JSONObject(body)
            val data = json.optJSONObject("data")
            // A non-blank data.token is preferred; otherwise a top-level token is used, and blank
            // results become null.
            if (data != null) {
                val token = data.optString("token")
                if (token.isNotBlank()) return token
            }

            return json.optString("token").takeIf(String::isNotBlank)
        }
    }
}
