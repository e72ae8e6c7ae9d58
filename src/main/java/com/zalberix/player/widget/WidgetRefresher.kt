package com.zalberix.player.widget

import com.zalberix.player.data.PlayerApi
import com.zalberix.player.data.PlayerConfig
import com.zalberix.player.data.UnauthorizedException
import java.util.concurrent.CancellationException

/**
 * Refresh of widget snapshots. Never gates the manifest: on a weak
 * or captive link the fetches fail one by one, the stored snapshots
 * keep serving their last values, and the content keeps playing.
 * Only a 401 propagates (the caller's existing recovery must see
 * it); every other failure is skipped, not thrown.
 */
class WidgetRefresher(
    private val api: PlayerApi,
    private val store: WidgetStore,
) {
    /** @return how many widgets were refreshed successfully */
    suspend fun refresh(token: String, config: PlayerConfig): Int {
        // Plan items join the live config. distinctBy keeps the first item per mediaId, so a
        // widget in both is fetched once.
        val widgets = (config.allItems() + (config.plan?.allItems() ?: emptyList()))
            .filter { it.widget != null }
            .distinctBy { it.mediaId }

        // prune snapshots of widgets no longer in any config
        store.retainOnly(widgets.map { it.mediaId }.toSet())

        var ok = 0
        // Pruning used every widget, data-less ones included, so their ids stay retained; only
        // needsData widgets are fetched. widget!! holds after the filter above.
        for (item in widgets.filter { it.widget!!.needsData }) {
            try {
                val envelope = api.widgetData(token, item.url)
                // A body without data is not counted but doesn't throw.
                if (store.saveResponse(item.mediaId, envelope)) ok++
            } catch (cancelled: CancellationException) {
                throw cancelled // structured concurrency must keep its signal
            } catch (rejected: UnauthorizedException) {
                // the token died mid-refresh — let the caller's
                // existing recovery handle it
                throw rejected
            } catch (transient: Exception) {
                // offline / timeout / server errors: the last good
                // snapshot keeps serving; the next cycle retries.
                // Errors (OOM, internal errors) still propagate
                // instead of hiding.
            }
        }
        // Counts saved snapshots only. 0 with widgets present means every fetch failed or returned
        // no data.
        return ok
    }
}
