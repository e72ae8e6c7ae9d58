package com.zalberix.player.domain.usecase

import android.util.Log
import com.zalberix.player.data.remote.dto.LayoutDto
import com.zalberix.player.data.remote.dto.MediaAssetDto
import com.zalberix.player.data.repository.ContentRepository
import com.zalberix.player.data.repository.MediaCacheRepository
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Fetches the latest layout from the server and pre-caches all media assets.
 */
@Singleton
class FetchContentUseCase @Inject constructor(
    private val contentRepository: ContentRepository,
    private val mediaCacheRepository: MediaCacheRepository,
) {
    companion object {
        private const val TAG = "FetchContentUseCase"
    }

    /**
     * Fetches layout (if changed), then collects every unique media ID declared
     * in the layout's zones/playlist items and pre-downloads any not already cached.
     *
     * Fetch failures are logged and swallowed so the player
     * continues running on whatever content is already cached.
     *
     * @param activateAt Activation timestamp passed on to the repository, or null.
     * @param serverTime Server time passed on to the repository, or null.
     */
    suspend fun execute(
        activateAt: Long? = null,
        serverTime: Long? = null,
    ) {
        val result = contentRepository.fetchAndCacheIfChanged(activateAt, serverTime)

        // A success can still carry a null layout, which means nothing changed, so no caching
        // happens.
        if (result.isSuccess) {
            val layout = result.getOrNull()
            if (layout != null) {
                val media = collectMediaDescriptors(layout)
                Log.i(TAG, "Content updated — ${layout.zones.size} zone(s), ${media.size} media item(s)")
                mediaCacheRepository.ensureCached(media)
            }
            // Layout null = no change → no media to update
        } else {
            // The message may be null and is logged as such. Nothing is thrown to the caller.
            Log.w(TAG, "FetchContentUseCase failed: ${result.exceptionOrNull()?.message}")
            // Non-fatal: cached content keeps playing
        }
    }

    /**
     * Fetches a specific layout on demand and pre-caches its media.
     * No-op on fetch failure — cached content keeps playing.
     */
    suspend fun executeForLayout(
        layoutId: String,
        activateAt: Long? = null,
        serverTime: Long? = null,
    ) {
        val result = contentRepository.fetchAndCacheLayout(layoutId, activateAt, serverTime)
        result.onSuccess { layout ->
            if (layout != null) {
                val media = collectMediaDescriptors(layout)
                Log.i(TAG, "MQTT update — ${layout.zones.size} zone(s), ${media.size} media item(s)")
                mediaCacheRepository.ensureCached(media)
            }
        }.onFailure { e ->
            Log.w(TAG, "executeForLayout($layoutId) failed: ${e.message}")
        }
    }

    /**
     * Fetches a specific layout as a quick-play preview and pre-caches its media.
     * Returns the full [LayoutDto] on success.
     */
    suspend fun executeForQuickPlay(layoutId: String): Result<LayoutDto?> {
        val result = contentRepository.fetchQuickPlayLayout(layoutId)
        // On failure this is null, so caching is skipped and the failure is passed back unchanged.
        result.getOrNull()?.let { layout ->
            val media = collectMediaDescriptors(layout)
            Log.i(TAG, "QuickPlay — ${layout.zones.size} zone(s), ${media.size} media item(s)")
            mediaCacheRepository.ensureCached(media)
        }
        // Caching finishes before returning, so the caller gets the layout only after its media
        // has been requested.
        return result
    }

    /**
     * Fetches a specific layout and pre-caches its media without playing it.
     */
    suspend fun executeForPrefetch(layoutId: String) {
        // This uses the quick-play fetch but discards the layout, keeping only the cache warm-up.
        contentRepository.fetchQuickPlayLayout(layoutId).onSuccess { layout ->
            if (layout != null) {
                val media = collectMediaDescriptors(layout)
                Log.i(TAG, "Prefetch — ${layout.zones.size} zone(s), ${media.size} media item(s) warming cache")
                mediaCacheRepository.ensureCached(media)
            }
        }.onFailure { e ->
            Log.w(TAG, "executeForPrefetch($layoutId) failed: ${e.message}")
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Walks the layout's zone tree and returns one [MediaCacheRepository.MediaDescriptor] per unique
     * media asset (deduped by server ID).
     */
    private fun collectMediaDescriptors(layout: LayoutDto): List<MediaCacheRepository.MediaDescriptor> {
        // The set tracks IDs already added, so each asset appears once in first-seen order. For
        // example, zone A with asset m1 and playlist [m1, m2], then zone B with asset m2, yields
        // [m1, m2].
        val seen = mutableSetOf<String>()
        val result = mutableListOf<MediaCacheRepository.MediaDescriptor>()

        fun addIfNew(asset: MediaAssetDto?) {
            // Null assets are skipped. On a repeated ID the first descriptor's type, MIME type and
            // size are kept.
            if (asset == null || asset.id in seen) return
            seen.add(asset.id)
            result.add(
                MediaCacheRepository.MediaDescriptor(
                    mediaId = asset.id,
                    mediaType = asset.mediaType,
                    mimeType = asset.mimeType,
                    fileSizeBytes = asset.fileSizeBytes,
                )
            )
        }

        for (zone in layout.zones) {
            addIfNew(zone.mediaAsset)
            // A zone with no playlist or no items contributes only its own asset.
            zone.playlist?.items?.forEach { item ->
                addIfNew(item.mediaAsset)
            }
        }

        return result
    }
}
