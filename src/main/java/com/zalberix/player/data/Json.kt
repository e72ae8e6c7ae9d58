/*
 * Turns backend JSON strings into the player's data objects and builds the heartbeat request body,
 * using org.json. parseStatus, parseConfig and parseDesired each parse one raw response;
 * parseConfig passes zones and the offline plan through parseZone, parsePlan and parseItems, so
 * every item list comes back sorted by position. Time goes both ways: isoUtc formats epoch
 * milliseconds for heartbeat events, and parseServerTime and parseIsoUtc read server time back
 * into milliseconds, giving 0 when unreadable. A missing required key makes getString, getLong or
 * getJSONArray throw JSONException, which escapes to the caller.
 */
package com.zalberix.player.data

import com.zalberix.player.telemetry.HeartbeatReport
import org.json.JSONArray
import org.json.JSONObject

/** JSON (de)serialization for the player's backend responses and requests. */
object Json {

    /** Status, activation code, device name, pairing URL. */
    fun parseStatus(raw: String): PlayerStatus {
        // The constructor throws JSONException unless raw is a JSON object; only "status" is
        // required, and an absent deviceId becomes 0.
        val obj = JSONObject(raw)
        return PlayerStatus(
            deviceId = obj.optLong("deviceId"),
            status = obj.getString("status"),
            activationCode = obj.optStringOrNull("activationCode"),
            deviceName = obj.optStringOrNull("deviceName"),
            pairingUrl = obj.optStringOrNull("pairingUrl"))
    }

    /** The playlist to play, its zones, the campaign and the offline plan. */
    fun parseConfig(raw: String): PlayerConfig {
        val obj = JSONObject(raw)
        // Zones are optional and give an empty list when absent, while every zone must still carry
        // an "items" array.
        val zonesArr = obj.optJSONArray("zones")
        val zones = if (zonesArr == null) emptyList()
        else (0 until zonesArr.length()).map { parseZone(zonesArr.getJSONObject(it)) }
        // isNull is true both for an absent key and for JSON null, so either one gives a null
        // playlistId or campaignId; a present playlistId must be numeric or getLong throws.
        return PlayerConfig(
            deviceId = obj.optLong("deviceId"),
            playlistId = if (obj.isNull("playlistId")) null else obj.getLong("playlistId"),
            configVersion = obj.optLong("configVersion"),
            items = parseItems(obj.getJSONArray("items")),
            zones = zones,
            campaignId = if (obj.isNull("campaignId")) null else obj.optLong("campaignId"),
            campaignName = if (obj.isNull("campaignName")) null else obj.optString("campaignName"),
            plan = obj.optJSONObject("offlinePlan")?.let(::parsePlan),
            portraitZones = obj.optJSONArray("portraitZones")?.let { arr ->
                (0 until arr.length()).map { parseZone(arr.getJSONObject(it)) }
            } ?: emptyList(),
            // Absent ⇒ AUTO.
            orientation = ScreenOrientation.normalize(obj.optString("orientation", "AUTO")))
    }

    /** The offline program plan: the ordered validity windows and the
     *  playlists they refer to, each with its items inlined. */
    private fun parsePlan(obj: JSONObject): OfflinePlan {
        // Both arrays are required, so a plan object without them fails the whole parseConfig
        // call, not only the plan.
        val segments = obj.getJSONArray("segments")
        val playlists = obj.getJSONArray("playlists")
        // Segments keep the server's order, and OfflinePlan.segmentAt returns the first window
        // containing the instant, so that order decides which of two overlapping windows wins.
        return OfflinePlan(
            version = obj.optLong("version"),
            generatedAtMs = obj.optLong("generatedAtMs"),
            untilMs = obj.optLong("untilMs"),
            segments = (0 until segments.length()).map { i ->
                val s = segments.getJSONObject(i)
                PlanSegment(
                    fromMs = s.getLong("fromMs"),
                    toMs = s.getLong("toMs"),
                    campaignId = if (s.isNull("campaignId")) null else s.getLong("campaignId"),
                    campaignName = s.optStringOrNull("campaignName"),
                    playlistId = if (s.isNull("playlistId")) null else s.getLong("playlistId"),
                    configVersion = s.optLong("configVersion"))
            },
            playlists = (0 until playlists.length()).map { i ->
                val p = playlists.getJSONObject(i)
                PlanPlaylist(
                    playlistId = p.getLong("playlistId"),
                    items = parseItems(p.getJSONArray("items")))
            })
    }

    /**
     * An absent durationSeconds defaults to 10, and widget settings default to "{}". sortedBy is
     * stable and an absent position counts as 0, so positions [2, 0, 1] give the items in array
     * order 1, 2, 0, and ties keep array order.
     */
    private fun parseItems(arr: org.json.JSONArray): List<ConfigItem> =
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            ConfigItem(
                mediaId = o.getLong("mediaId"),
                name = o.optString("name"),
                type = o.getString("type"),
                url = o.getString("url"),
                checksum = o.optStringOrNull("checksum"),
                fileSize = o.optLong("fileSize"),
                position = o.optInt("position"),
                durationSeconds = o.optInt("durationSeconds", 10),
                widget = o.optJSONObject("widget")?.let { w ->
                    WidgetSpec(
                        kind = w.getString("kind"),
                        settingsJson = (w.optJSONObject("settings") ?: JSONObject()).toString())
                })
        }.sortedBy { it.position }

    /**
     * The zone rectangle fields are required ints. fit is compared case-sensitively, so "cover" or
     * a missing value both yield CONTAIN.
     */
    private fun parseZone(obj: JSONObject) = ConfigZone(
        id = obj.optLong("id"),
        name = obj.optString("name"),
        x = obj.getInt("x"),
        y = obj.getInt("y"),
        width = obj.getInt("width"),
        height = obj.getInt("height"),
        main = obj.optBoolean("main"),
        items = parseItems(obj.getJSONArray("items")),
        // Unknown values fall back to CONTAIN.
        fit = if (obj.optString("fit") == "COVER") "COVER"
        else "CONTAIN")

    /** Heartbeat body: player version + applied config version + current media,
     *  the reported events and the play counts. */
    fun heartbeatBody(
        playerVersion: String,
        syncedConfigVersion: Long,
        report: HeartbeatReport,
        /** Validity-window edge of the plan in memory (0 = not sent). */
        planUntilMs: Long = 0L,
        /** Hardware profile → model/OS/RAM. Null = on n'envoie pas le champ. */
        hardware: Hardware? = null
    ): JSONObject = JSONObject()
        .put("playerVersion", playerVersion)
        .put("configVersion", syncedConfigVersion).apply {
            // A value of 0 or below leaves the key out entirely.
            if (planUntilMs > 0) put("planUntilMs", planUntilMs)
            hardware?.let {
                // Longueurs bornees.
                put("model", it.model.take(80))
                // ramMb is sent only when positive, so an unknown RAM size of 0 is omitted rather
                // than reported.
                put("androidVersion", it.androidVersion.take(30))
                if (it.ramMb > 0) put("ramMb", it.ramMb)
            }
            // A null current media leaves the key out instead of writing JSON null.
            report.currentMediaId?.let { put("currentMediaId", it) }
            // Empty event or play lists add no key at all, so an idle report carries only the
            // version fields and any optional ones above.
            if (report.events.isNotEmpty()) {
                val arr = JSONArray()
                for (e in report.events) {
                    // The level is sent as the enum constant's name, and the time as the same UTC
                    // string isoUtc produces.
                    arr.put(JSONObject()
                        .put("level", e.level.name)
                        .put("message", e.message)
                        .put("at", isoUtc(e.atMillis)))
                }
                put("events", arr)
            }
            if (report.plays.isNotEmpty()) {
                val arr = JSONArray()
                for (p in report.plays) {
                    arr.put(JSONObject()
                        .put("mediaId", p.mediaId)
                        .put("count", p.count)
                        .put("seconds", p.seconds))
                }
                put("plays", arr)
            }
        }

    /**
     * Milliseconds are dropped by the pattern, so 1000 and 1999 ms format to the same string. Each
     * call builds its own formatter, so concurrent callers never share a SimpleDateFormat, which
     * is not thread-safe.
     */
    fun isoUtc(millis: Long): String {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
        fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return fmt.format(java.util.Date(millis))
    }

    /**
     * Desired-state response: playlist, versions, tokens, campaign, server time and alert.
     */
    fun parseDesired(raw: String): Desired {
        val obj = JSONObject(raw)
        val alertObj = obj.optJSONObject("alert")
        val alert = parseAlert(alertObj)
        // serverTime is passed as the raw opt value, so a number (epoch seconds, e.g. 1.5 → 1500
        // ms) and an ISO string are both accepted, and anything else gives 0.
        return Desired(
            playlistId = if (obj.isNull("playlistId")) null else obj.getLong("playlistId"),
            configVersion = obj.optLong("configVersion"),
            updateCheckToken = obj.optLong("updateCheckToken", 0),
            campaignId = if (obj.isNull("campaignId")) null
                else obj.optLong("campaignId"),
            planVersion = obj.optLong("planVersion", 0),
            serverTimeMs = parseServerTime(obj.opt("serverTime")),
            diagnosticToken = obj.optLong("diagnosticToken", 0),
            alert = alert,
            // Secondes restantes, seulement si une alerte a été lue ; sinon 0.
            alertRemainingSeconds = if (alert != null && alertObj != null)
                alertObj.optLong("remainingSeconds", 0) else 0)
    }

    /** Écran alerte ; null si absent ou message vide. */
    private fun parseAlert(obj: JSONObject?): ScreenAlert? {
        // An alert needs an "id" key and a non-null message; otherwise the desired state carries
        // no alert.
        if (obj == null || !obj.has("id") || obj.isNull("message")) return null
        val message = obj.optString("message", "").trim()
        // A message that is only whitespace counts as absent.
        if (message.isEmpty()) return null
        // A blank title becomes null, and an absent or null tone becomes "URGENT".
        return ScreenAlert(
            id = obj.optLong("id"),
            title = if (obj.isNull("title")) null
                else obj.optString("title", "").trim().takeIf { it.isNotEmpty() },
            message = message,
            tone = if (obj.isNull("tone")) "URGENT" else obj.optString("tone", "URGENT"))
    }

    /** serverTime depuis la réponse — RFC3339 UTC (…Z) OU secondes epoch.
     *  0 si illisible. */
    fun parseServerTime(value: Any?): Long = when (value) {
        is Number -> (value.toDouble() * 1000).toLong()
        is String -> parseIsoUtc(value)
        else -> 0L
    }

    /** RFC3339 UTC court → epoch ms ; 0 si illisible. Les décimales au-delà
     *  des ms sont tronquées. */
    fun parseIsoUtc(text: String): Long {
        // The first 19 characters must be the seconds-precision date-time, so the shortest
        // accepted form is those 19 plus the trailing Z.
        if (text.length < 20 || !text.endsWith("Z")) return 0L
        return try {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
            // An unparsable prefix throws ParseException, which the catch below turns into 0.
            val base = sdf.parse(text.substring(0, 19))?.time ?: return 0L
            var ms = 0L
            // Digits between the dot and the Z are cut or padded to three: ".5Z" gives 500 ms,
            // ".123456Z" gives 123, and ".Z" gives 0. When character 19 is not a dot, no fraction
            // is read.
            if (text[19] == '.') {
                val frac = text.substring(20, text.length - 1)
                // A non-digit fraction throws NumberFormatException, so the whole value becomes 0,
                // not just its milliseconds.
                ms = frac.take(3).padEnd(3, '0').toLong()
            }
            base + ms
        } catch (e: Exception) {
            0L
        }
    }

    /** JSON null maps to null, never to the literal string "null"; blank maps to null too. */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key)) null else getString(key).ifBlank { null }
}
