package com.zalberix.player.data.repository

import android.util.Log
import com.zalberix.player.data.local.dao.CachedLayoutDao
import com.zalberix.player.data.local.entity.CachedLayoutEntity
import com.zalberix.player.data.remote.SignageApiService
import com.zalberix.player.data.remote.dto.LayoutDto
import com.zalberix.player.util.ClockSync
import com.google.gson.Gson
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

/**
 * Fetches the active layout from the platform, caches it locally in Room,
 * and exposes it as a [Flow] so the UI and scheduler react to changes.
 *
 * Two content paths share the same cache so the playback engine sees a single
 * source of truth:
 *
 *  - **Scheduled** — [fetchAndCacheIfChanged] pulls the manifest, the
 *    schedule resolution picks the right layout, and the body is cached when
 *    the manifest version moved.
 *  - **QuickPlay** — [setQuickPlay] flips the interrupt flag without
 *    touching the Room cache, so once it is cleared the player reverts to
 *    its previous content with no extra fetch. [fetchQuickPlayLayout] pulls a
 *    one-off body that the playback engine layers on top via [quickPlayLayout].
 *
 * ## Result-based API
 * All `suspend` network methods return [Result] so callers can react to
 * success/failure without using try/catch.
 *
 * ## Timed content switching
 * When an activation timestamp is supplied:
 *   1. Convert it to local time via [ClockSync].
 *   2. Fetch the new layout body first.
 *   3. Sleep until ~10 ms before the deadline.
 *   4. Busy-spin the final ~10 ms.
 *   5. Replace the active cache.
 *   6. Swap immediately when the timestamp is in the past or more than
 *      30 seconds away.
 */
@Singleton
class ContentRepository @Inject constructor(
    private val api: SignageApiService,
    private val cachedLayoutDao: CachedLayoutDao,
    private val gson: Gson,
    private val clockSync: ClockSync,
) {
    companion object {
        private const val TAG = "ContentRepository"

        /** Maximum wait for precise scheduling (30 s). Beyond this swap immediately. */
        private const val MAX_SCHEDULE_WAIT_MS = 30_000L

        /** Start busy-spinning this many ms before the activation mark. */
        private const val BUSY_SPIN_AHEAD_MS = 10L
    }

    /** Observe the currently active scheduled layout; emits null if nothing is cached yet. */
    fun getActiveLayout(): Flow<LayoutDto?> =
        cachedLayoutDao.observeActive().map { entity ->
            entity?.let {
                // A corrupt cached body emits null, the same as an empty cache, so observers fall
                // back to "nothing cached" rather than failing the flow.
                try { gson.fromJson(it.layoutJson, LayoutDto::class.java) }
                catch (e: Exception) {
                    Log.e(TAG, "Failed to deserialise cached layout: ${e.message}")
                    null
                }
            }
        }

    // ── QuickPlay interrupt state ─────────────────────────────────────────────

    private val _quickPlayLayout = MutableStateFlow<LayoutDto?>(null)

    /**
     * Hot [StateFlow] the playback engine observes to switch media immediately
     * when a QuickPlay layout is set. Returns to null once it is cleared —
     * at which point the scheduled cache picks back up unchanged.
     */
    val quickPlayLayout: StateFlow<LayoutDto?> = _quickPlayLayout.asStateFlow()

    /** Replace the in-memory QuickPlay layout (does NOT touch the Room cache). */
    fun setQuickPlay(layout: LayoutDto) {
        // StateFlow skips values equal to the current one, so setting an equal layout again does
        // not re-emit to the playback engine.
        _quickPlayLayout.value = layout
        Log.i(TAG, "QuickPlay active — layout ${layout.id}")
    }

    /** Drop the QuickPlay layout and let the scheduled cache bring content back. */
    fun clearQuickPlay() {
        // The Room cache was never touched by QuickPlay, so observers of getActiveLayout still
        // hold the scheduled layout to fall back to.
        _quickPlayLayout.value = null
        Log.i(TAG, "QuickPlay ended — reverting to scheduled content")
    }

    /** Returns the active layout right now without waiting for Room to emit. */
    suspend fun getActiveLayoutNow(): LayoutDto? =
        cachedLayoutDao.getActiveNow()?.let {
            // Parse failures are swallowed silently here, unlike getActiveLayout, which logs them.
            try { gson.fromJson(it.layoutJson, LayoutDto::class.java) } catch (_: Exception) { null }
        }

    /**
     * Check the platform for a content update and cache the layout if it changed.
     *
     * The call flow is:
     *   1. Fetch the content manifest and its schedule resolution.
     *   2. If no layout with the resolved ID is cached, or its manifestVersion
     *      differs → fetch the full layout body → replace the active cache.
     *
     * The layout body is only downloaded when something actually changed.
     *
     * @param activateAt  Activation timestamp (millis). When supplied the
     *                    cached layout is swapped at that moment.
     * @param serverTime  Server timestamp; passed along but currently unused.
     * @return [Result.success] containing the newly-cached layout (non-null
     *         only when the layout changed) or [Result.failure] on errors.
     */
    suspend fun fetchAndCacheIfChanged(
        activateAt: Long? = null,
        serverTime: Long? = null,
    ): Result<LayoutDto?> = runCatching {
        val manifestEnv = api.getMyContent()
        if (!manifestEnv.success || manifestEnv.data == null) {
            Log.w(TAG, "getMyContent returned success=false or empty data")
            // Returning null here yields Result.success(null), the same as "already current". Only
            // thrown exceptions become Result.failure.
            return@runCatching null
        }

        val manifest = manifestEnv.data
        val resolvedLayoutId = manifest.scheduleResolution?.layoutId

        if (resolvedLayoutId == null) {
            Log.d(TAG, "No active schedule — keeping cached content")
            return@runCatching null
        }

        val cached = cachedLayoutDao.getById(resolvedLayoutId)
        // A layout that was never cached gives null here, which differs from the manifest version
        // and forces a fetch.
        val needsRefresh = cached?.manifestVersion != manifest.manifestVersion

        if (!needsRefresh) {
            Log.d(TAG, "Layout $resolvedLayoutId already current (v${manifest.manifestVersion})")
            return@runCatching null
        }

        Log.i(TAG, "Fetching layout $resolvedLayoutId (manifestVersion=${manifest.manifestVersion})")
        val layoutEnv = api.getLayout(resolvedLayoutId)

        if (!layoutEnv.success || layoutEnv.data == null) {
            Log.w(TAG, "getLayout returned success=false or empty data")
            return@runCatching null
        }

        val layout = layoutEnv.data
        // The body is already downloaded before waiting, so network latency cannot push the cache
        // swap past the activation instant.
        awaitSyncInstant(activateAt, serverTime)

        val json = gson.toJson(layout)
        // Written only after the wait, so Room observers of the active layout see the change at
        // the activation instant. fetchedAt is therefore the post-wait local time.
        cachedLayoutDao.replaceActive(
            CachedLayoutEntity(
                layoutId        = resolvedLayoutId,
                layoutJson      = json,
                manifestVersion = manifest.manifestVersion,
                fetchedAt       = System.currentTimeMillis(),
            )
        )

        Log.i(TAG, "Layout $resolvedLayoutId cached — ${layout.zones.size} zone(s)")
        layout
    }

    /**
     * Fetch a specific layout by ID and cache it as the active layout.
     *
     * Used for MQTT-triggered updates. Bypasses schedule resolution — the ID
     * is supplied by the caller.
     *
     * @param layoutId    Target layout to load.
     * @param activateAt  Absolute millis at which the swap should happen.
     * @param serverTime  Server timestamp; passed along but currently unused.
     */
    suspend fun fetchAndCacheLayout(
        layoutId: String,
        activateAt: Long? = null,
        serverTime: Long? = null,
    ): Result<LayoutDto?> = runCatching {
        Log.i(TAG, "MQTT-triggered fetch for layout $layoutId")

        // There is no version check on this path. Every call downloads the body and replaces the
        // active cache, even for the layout already shown.
        val layoutEnv = api.getLayout(layoutId)

        if (!layoutEnv.success || layoutEnv.data == null) {
            Log.w(TAG, "getLayout($layoutId) returned success=false or empty data")
            return@runCatching null
        }

        val layout = layoutEnv.data
        awaitSyncInstant(activateAt, serverTime)

        val json = gson.toJson(layout)
        cachedLayoutDao.replaceActive(
            CachedLayoutEntity(
                layoutId        = layoutId,
                layoutJson      = json,
                manifestVersion = "",      // no manifest context from MQTT path
                fetchedAt       = System.currentTimeMillis(),
            )
        )

        Log.i(TAG, "Layout $layoutId cached (MQTT) — ${layout.zones.size} zone(s)")
        layout
    }

    /**
     * Pull a QuickPlay-targeted layout body. Does NOT touch the Room cache —
     * the caller is expected to pass the returned LayoutDto to [setQuickPlay]
     * (so the playback engine renders it as a foreground interrupt) and to
     * leave [getActiveLayout] alone so the schedule resumes once QuickPlay
     * is cleared.
     */
    suspend fun fetchQuickPlayLayout(layoutId: String): Result<LayoutDto?> = runCatching {
        Log.i(TAG, "QuickPlay fetch for layout $layoutId")
        val env = api.getLayout(layoutId)
        // An empty response becomes success(null). The caller must check for null before passing
        // the result to setQuickPlay.
        if (!env.success || env.data == null) {
            Log.w(TAG, "getLayout($layoutId) for QuickPlay returned empty")
            return@runCatching null
        }
        env.data
    }

    // ── Private ───────────────────────────────────────────────────────────────

    /**
     * If [activateAt] is close (within [MAX_SCHEDULE_WAIT_MS]):
     *   1. Convert the timestamp to the local clock via [ClockSync].
     *   2. Sleep until ~[BUSY_SPIN_AHEAD_MS] before the deadline.
     *   3. Busy-spin the final ~[BUSY_SPIN_AHEAD_MS].
     */
    private suspend fun awaitSyncInstant(activateAt: Long?, serverTime: Long?) {
        if (activateAt == null) return

        // The target is converted to the local clock because it is compared with
        // System.currentTimeMillis() below.
        val localTarget = clockSync.toLocalTime(activateAt)
        val waitMs      = localTarget - System.currentTimeMillis()

        // Both a past or zero wait and one over 30 s fall through, so the caller caches at once.
        // For example, a target 25,000 ms away passes and is handled below, while one 45,000 ms
        // away or already passed does not wait at all.
        if (waitMs !in 1L..MAX_SCHEDULE_WAIT_MS) return

        // Phase 1 — passive sleep
        val sleepMs = (waitMs - BUSY_SPIN_AHEAD_MS).coerceAtLeast(0L)
        // For a 25,000 ms wait this sleeps 24,990 ms, then the loop below spins the last ~10 ms on
        // the wall clock, because delay() can wake late. The spin holds the thread without
        // suspending.
        if (sleepMs > 0) delay(sleepMs)

        // Phase 2 — busy-spin for the remaining ~10 ms
        while (System.currentTimeMillis() < localTarget) { /* spin */ }
    }
}
