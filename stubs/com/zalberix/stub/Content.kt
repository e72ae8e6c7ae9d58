/*
 * Reads a folder's content.json and builds the JSON the stub server serves from it: a kiosk
 * configuration with zones, items and an optional offline plan, and a signage layout. Ids are
 * drawn from the shared ids counter: first the playlist, then the campaign if there is one, then
 * the plan segments. The init block then gives each item in every zone and segment its own id and
 * records its file, widget kind or weather city under that id. The builders find items by object
 * identity, so they must walk the same parsed JSONObjects, and files are hashed once, after init.
 */
package com.zalberix.stub

import java.io.File
import java.security.MessageDigest
import java.util.IdentityHashMap
import org.json.JSONArray
import org.json.JSONObject

/*
 * Stand-in server (stubs/): the content the operator's panel would publish, read from a folder.
 *
 * The folder holds media files and content.json:
 *   {"playlist": "Lobby", "campaign": "Verão", "orientation": "AUTO", "background": "#101820",
 *    "zones": [{"name": "Principal", "x": 0, "y": 0, "width": 70, "height": 100, "main": true,
 *               "fit": "CONTAIN", "items": [ITEM, ...]}, ...],
 *    "items": [ITEM, ...],                      (instead of zones: one full-screen zone)
 *    "plan": [{"campaign": "Noite", "fromMinutes": -5, "toMinutes": 120, "items": [ITEM, ...]}]}
 * ITEM is {"file": "a.png", "seconds": 5, "transition": "fade"}, {"web": "http://...", "seconds": 10},
 * {"widget": "QUEUE", "settings": {...}, "seconds": 10} or {"weather": "Lisboa"}.
 * Checksums and sizes are computed from the files; ids come from the server's counters.
 */
class Content(val dir: File, private val ids: () -> Long) {
    val description = JSONObject(File(dir, "content.json").readText())
    val playlistId = ids()
    val campaignId: Long? = if (description.has("campaign")) ids() else null

    /** Every item with its id, by the description object it came from. */
    private val itemIds = IdentityHashMap<JSONObject, Long>()

    /** Media files served under /media/ by their id. */
    val files = HashMap<Long, File>()

    /** Kind of each widget item, by media id. */
    val widgetKinds = HashMap<Long, String>()

    /** City of each weather widget, by media id. */
    val weatherCities = HashMap<Long, String>()

    val zones: List<JSONObject> = description.optJSONArray("zones")?.objects()
        ?: listOf(JSONObject().put("name", "Principal").put("x", 0).put("y", 0).put("width", 100).put("height", 100)
            .put("main", true).put("items", description.getJSONArray("items")))

    private val planSegments = description.optJSONArray("plan")?.objects().orEmpty().map { it to ids() }

    init {
        (zones + planSegments.map { it.first }).forEach { zone ->
            zone.getJSONArray("items").objects().forEach { item ->
                val id = ids()
                itemIds[item] = id
                when {
                    item.has("file") -> files[id] = File(dir, item.getString("file")).also {
                        require(it.isFile) { "missing media file ${it.path}" }
                    }
                    item.has("widget") -> widgetKinds[id] = item.getString("widget")
                    item.has("weather") -> {
                        widgetKinds[id] = "WEATHER"
                        weatherCities[id] = item.getString("weather")
                    }
                }
            }
        }
    }

    private val sha256 = files.mapValues { (_, f) -> sha256(f.readBytes()) }

    // --- kiosk configuration (data/Json.parseConfig) ---

    fun kioskConfig(base: String, deviceId: Long, configVersion: Long, nowMs: Long): JSONObject {
        val config = JSONObject()
            .put("deviceId", deviceId)
            .put("playlistId", playlistId)
            .put("configVersion", configVersion)
            .put("campaignId", campaignId ?: JSONObject.NULL)
            .put("campaignName", description.optString("campaign").ifEmpty { null } ?: JSONObject.NULL)
            .put("orientation", description.optString("orientation", "AUTO"))
            .put("items", JSONArray())
            .put("zones", JSONArray(zones.mapIndexed { i, zone -> kioskZone(base, zone, i + 1L) }))
        if (planSegments.isNotEmpty()) config.put("offlinePlan", kioskPlan(base, configVersion, nowMs))
        return config
    }

    val planVersion: Long get() = if (planSegments.isEmpty()) 0 else playlistId

    private fun kioskZone(base: String, zone: JSONObject, id: Long) = JSONObject()
        .put("id", id)
        .put("name", zone.getString("name"))
        .put("x", zone.getInt("x")).put("y", zone.getInt("y"))
        .put("width", zone.getInt("width")).put("height", zone.getInt("height"))
        .put("main", zone.optBoolean("main"))
        .put("fit", zone.optString("fit", "CONTAIN"))
        .put("items", kioskItems(base, zone))

    private fun kioskItems(base: String, owner: JSONObject) =
        JSONArray(owner.getJSONArray("items").objects().mapIndexed { position, item ->
            val id = itemIds.getValue(item)
            val json = JSONObject().put("mediaId", id).put("position", position)
                .put("durationSeconds", item.optInt("seconds", 10))
            when {
                item.has("file") -> json.put("name", item.getString("file")).put("type", mediaType(item.getString("file")).uppercase())
                    .put("url", "$base/media/$id").put("checksum", sha256.getValue(id)).put("fileSize", files.getValue(id).length())
                item.has("web") -> json.put("name", item.getString("web")).put("type", "WEB").put("url", item.getString("web"))
                else -> json.put("name", widgetKinds.getValue(id)).put("type", "WIDGET").put("url", "$base/api/player/widgets/$id")
                    .put("widget", JSONObject().put("kind", widgetKinds.getValue(id))
                        .put("settings", item.optJSONObject("settings") ?: JSONObject().put("city", item.optString("weather"))))
            }
        })

    /** Plan windows are minutes relative to the time the configuration is generated. */
    private fun kioskPlan(base: String, configVersion: Long, nowMs: Long): JSONObject {
        val segments = planSegments.map { (segment, id) ->
            JSONObject().put("fromMs", nowMs + segment.getLong("fromMinutes") * 60_000)
                .put("toMs", nowMs + segment.getLong("toMinutes") * 60_000)
                .put("campaignId", id).put("campaignName", segment.optString("campaign"))
                .put("playlistId", id).put("configVersion", configVersion)
        }
        return JSONObject().put("version", planVersion).put("generatedAtMs", nowMs)
            .put("untilMs", segments.maxOf { it.getLong("toMs") })
            .put("segments", JSONArray(segments))
            .put("playlists", JSONArray(planSegments.map { (segment, id) ->
                JSONObject().put("playlistId", id).put("items", kioskItems(base, segment))
            }))
    }

    // --- signage layout (data/remote/dto/LayoutDto) ---

    fun layout(layoutId: String, base: String): JSONObject {
        val portrait = description.optString("orientation").startsWith("PORTRAIT")
        return JSONObject().put("id", layoutId).put("name", description.optString("playlist", layoutId))
            .put("description", JSONObject.NULL)
            .put("width", if (portrait) 1080 else 1920).put("height", if (portrait) 1920 else 1080)
            .put("backgroundColor", description.optString("background", "#000000"))
            .put("backgroundImageId", JSONObject.NULL).put("isActive", true)
            .put("zones", JSONArray(zones.mapIndexed { i, zone -> layoutZone(zone, i, base) }))
            .put("createdAt", JSONObject.NULL).put("updatedAt", JSONObject.NULL)
    }

    private fun layoutZone(zone: JSONObject, index: Int, base: String): JSONObject {
        val items = zone.getJSONArray("items").objects()
        val json = JSONObject().put("id", "zone-$index").put("name", zone.getString("name"))
            .put("xPercent", zone.getDouble("x")).put("yPercent", zone.getDouble("y"))
            .put("widthPercent", zone.getDouble("width")).put("heightPercent", zone.getDouble("height"))
            .put("zIndex", zone.optInt("zIndex", index)).put("sortOrder", index)
        val first = items.first()
        val firstId = itemIds.getValue(first)
        return when {
            first.has("web") -> json.put("zoneType", "web").put("configJson", JSONObject().put("url", first.getString("web")))
            first.has("weather") -> json.put("zoneType", "widget").put("widgetId", "$firstId").put("widget", JSONObject()
                .put("id", "$firstId").put("name", "Weather").put("widgetType", "weather")
                .put("configJson", JSONObject().put("city", first.getString("weather"))
                    .put("geocodingUrl", "$base/weather").put("forecastUrl", "$base/weather")))
            items.size == 1 && first.has("file") ->
                json.put("zoneType", "media").put("mediaAssetId", "$firstId").put("mediaAsset", asset(firstId))
            else -> json.put("zoneType", "playlist").put("playlistId", "pl-$index").put("playlist", JSONObject()
                .put("id", "pl-$index").put("name", zone.getString("name")).put("totalDurationMs", JSONObject.NULL)
                .put("items", JSONArray(items.filter { it.has("file") }.mapIndexed { order, item ->
                    val id = itemIds.getValue(item)
                    JSONObject().put("id", "pi-$id").put("sortOrder", order).put("durationMs", item.optInt("seconds", 10) * 1000)
                        .put("transitionType", item.optString("transition", "cut"))
                        .put("transitionDurationMs", item.optInt("transitionMs", 500))
                        .put("mediaAssetId", "$id").put("mediaAsset", asset(id))
                })))
        }
    }

    private fun asset(id: Long): JSONObject {
        val file = files.getValue(id)
        val type = mediaType(file.name)
        return JSONObject().put("id", "$id").put("name", file.name).put("originalFilename", file.name)
            .put("mediaType", type).put("mimeType", mimeType(file.name)).put("fileSizeBytes", file.length())
            .put("filePath", "media/$id").put("width", JSONObject.NULL).put("height", JSONObject.NULL)
            .put("durationMs", JSONObject.NULL)
    }

    companion object {
        fun mediaType(name: String) = if (mimeType(name).startsWith("video/")) "video" else "image"

        fun mimeType(name: String) = when (name.substringAfterLast('.').lowercase()) {
            "mp4" -> "video/mp4"
            "webm" -> "video/webm"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
