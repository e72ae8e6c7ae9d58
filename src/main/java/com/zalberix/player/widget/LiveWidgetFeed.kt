package com.zalberix.player.widget

import com.zalberix.player.data.ConfigItem
import com.zalberix.player.data.PlayerApi
import com.zalberix.player.time.TrustedClock
import org.json.JSONObject

/**
 * Fetches the live data of a currently-playing widget, stores it
 * and syncs the trusted clock from the response.
 *
 * Beyond fetching, it ALERTS: the newest call (label + timestamp
 * + count) is diffed against the previous fetch, and a change on a
 * soundful call panel (widget settings "sound", default on) beeps
 * once. First fetch only arms the baseline — no sound on load.
 */
class LiveWidgetFeed(
    private val api: PlayerApi,
    private val token: () -> String,
    private val store: WidgetStore,
    private val clock: TrustedClock,
    private val beeper: Beeper,
) {
    suspend fun fetch(item: ConfigItem): String? {
        val envelope = api.widgetData(token(), item.url)
        // An unusable body means nothing is stored, the clock is not synced and nothing beeps.
        if (!store.saveResponse(item.mediaId, envelope)) return null
        val root = JSONObject(envelope)
        val inner = root.optJSONObject("data") ?: return null
        // trusted clock — the response's own timestamp
        val serverMs = root.optLong("serverTimeMs", 0L)
        if (serverMs > 0) clock.sync(serverMs)

        // identity of the newest call; a change from the last fetch beeps
        val newest = inner.optJSONArray("calls")?.optJSONObject(0)
        // For example "A12@5000#2". Recalling the same label raises the count, so it beeps again.
        val stamp = if (newest == null) ""
            else "${newest.optString("label")}@${newest.optLong("calledAtMs")}#${newest.optInt("callCount")}"
        // put returns null the first time a mediaId is seen, which arms the baseline without
        // beeping. An empty call list stores "", so the next real call beeps.
        val previous = lastCall.put(item.mediaId, stamp)
        if (previous != null && stamp.isNotEmpty()
            && stamp != previous && soundOn(item)
        ) beeper.beep()
        // nowMs is read after any sync, so it reflects this response's server time.
        return JSONObject().put("data", inner).put("nowMs", clock.now()).toString()
    }

    private val lastCall = HashMap<Long, String>()

    /**
     * Malformed settings or a missing widget fall back to sound on.
     */
    private fun soundOn(item: ConfigItem): Boolean = runCatching {
        JSONObject(item.widget?.settingsJson ?: "{}").optBoolean("sound", true)
    }.getOrDefault(true)
}
