package com.zalberix.player.widget

import com.zalberix.player.data.ConfigItem
import com.zalberix.player.time.TrustedClock
import org.json.JSONException
import org.json.JSONObject

/**
 * Renders a widget node into the full HTML document the WebView
 * loads, for the CURRENT playback state. Pure string work — no
 * Android types (assets are injected).
 */
class WidgetHost(
    private val assets: WidgetAssets,
    private val store: WidgetStore,
    private val clock: TrustedClock,
) {
    /** Throws when the node is not a widget — a config bug. */
    @Throws(JSONException::class)
    fun html(item: ConfigItem): String {
        // Throws IllegalStateException for a node without a widget spec.
        val spec = checkNotNull(item.widget) { "A mídia \"${item.name}\" não é um widget" }
        // parse settings defensively
        val settings = try { JSONObject(spec.settingsJson) } catch (ex: Exception) { JSONObject() }
        // Widgets that need no data get data = null even if a snapshot exists; a missing snapshot
        // also gives null.
        val snapshot = if (spec.needsData) store.load(item.mediaId) else null
        val model = JSONObject()
            .put("kind", spec.kind)
            .put("settings", settings)
            .put("data", snapshot?.data ?: JSONObject.NULL)
            .put("nowMs", clock.now())
        // Escaping runs after toString, so it sees the final bytes.
        val mountCall = "Smartplay.start(${safe(model.toString())});"
        // Every marker occurrence is replaced. Without a marker, the template comes back
        // unmounted.
        return assets.template().replace(WidgetTemplate.START, mountCall)
    }

    private fun safe(json: String) = safeScript(json)

    /**
     * For example {"t":"</script>"} becomes {"t":"<\/script>"}, which is still the same JSON
     * string value.
     */
    companion object {
        /**
         * Make a JSON string safe to embed as a JS literal inside
         * a <script> block. JSON vs the HTML parser are two
         * different readers of the same bytes: "</script>" is a
         * string in JSON and a closing tag in HTML. Escape the tag
         * and the two line separators that are legal JSON but were
         * (pre-ES2019) illegal in JS string literals.
         */
        fun safeScript(json: String): String = json
            .replace("</", "<\\/")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
    }
}
