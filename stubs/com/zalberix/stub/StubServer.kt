package com.zalberix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*
 * Stand-in server (stubs/) for the player's backend, its update site and its MQTT side, on localhost.
 * State lives in memory; every answer is computed from it and from the files it is given.
 *
 *  - /api/player/...   kiosk API (data/HttpPlayerApi), device token in X-Device-Token
 *  - /api/v1/...       signage API (data/remote/SignageApiService, setup, media, screenshots), Bearer token
 *  - /media/{id}       kiosk media files;  /updates/...  the update site (latest.json + APK)
 *  - /weather/v1/...   the two Open-Meteo calls of the weather widget, from a small city table
 *  - /admin/...        the operator's panel, for tests and tries (README)
 */
class StubServer(port: Int = 0) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"
    private val random = SecureRandom()
    private val counter = AtomicLong(100)

    // --- state ---
    class KioskDevice(val id: Long, val token: String, val code: String) {
        @Volatile var status = "PENDING"
    }

    class SignageDevice(val id: String, val token: String, val mqttPassword: String) {
        val mediaToken = "mt-$id-${System.nanoTime()}"
    }

    class Pairing(val code: String, val expiresAtMs: Long) {
        @Volatile var status = "pending"
        @Volatile var device: SignageDevice? = null
    }

    class Alert(val id: Long, val title: String?, val message: String, val tone: String, val endsAtMs: Long)

    class Release(val file: File, val versionCode: Long, val versionName: String, val minSdk: Int, val sha256: String)

    private val kiosks = ConcurrentHashMap<String, KioskDevice>()
    private val signage = ConcurrentHashMap<String, SignageDevice>()
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val layouts = ConcurrentHashMap<String, Content>()
    @Volatile private var content: Content? = null
    @Volatile private var scheduledLayout: String? = null
    @Volatile private var configVersion = 0L
    @Volatile private var alert: Alert? = null
    @Volatile private var updateCheckToken = 0L
    @Volatile private var diagnosticToken = 0L
    @Volatile var release: Release? = null
    private val widgetData = ConcurrentHashMap<Long, JSONObject>()

    /** What the players sent, for the panel and the tests to read back. */
    val heartbeats: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val signageHeartbeats: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val plays: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val diagnostics: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val screenshots = ConcurrentHashMap<String, ByteArray>()

    val broker = StubBroker { user -> signage[user]?.mqttPassword }

    init {
        http.executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        http.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: JSONException) {
                exchange.reply(400, JSONObject().put("error", e.message))
            } catch (e: IllegalArgumentException) {
                exchange.reply(400, JSONObject().put("error", e.message))
            } catch (e: Exception) {
                exchange.reply(500, JSONObject().put("error", e.toString()))
            }
        }
        http.start()
    }

    override fun close() {
        http.stop(0)
        broker.close()
    }

    // --- operator's panel, also callable in-process ---

    /** Loads a content folder (see [Content]) as a new layout and schedules it. */
    fun loadContent(dir: File, schedule: Boolean = true): JSONObject {
        val loaded = Content(dir) { counter.incrementAndGet() }
        val layoutId = "layout-${loaded.playlistId}"
        layouts[layoutId] = loaded
        if (schedule) {
            content = loaded
            scheduledLayout = layoutId
            configVersion++
        }
        return JSONObject().put("layoutId", layoutId).put("playlistId", loaded.playlistId).put("configVersion", configVersion)
            .put("media", JSONObject(loaded.files.mapKeys { "${it.key}" }.mapValues { it.value.name }))
            .put("widgets", JSONObject(loaded.widgetKinds.mapKeys { "${it.key}" }))
    }

    fun setKioskStatus(status: String, code: String? = null, deviceId: Long? = null): KioskDevice {
        val device = kiosks.values.firstOrNull { it.code == code || it.id == deviceId }
            ?: throw IllegalArgumentException("no kiosk device with code $code / id $deviceId")
        device.status = status
        return device
    }

    fun forgetKiosk(deviceId: Long) = kiosks.values.removeIf { it.id == deviceId }

    fun markPaired(code: String): SignageDevice {
        val pairing = pairings[code] ?: throw IllegalArgumentException("no pairing code $code")
        val id = "dev-${counter.incrementAndGet()}"
        val device = SignageDevice(id, jwt(id), token())
        signage[id] = device
        pairing.device = device
        pairing.status = "paired"
        return device
    }

    fun expirePairing(code: String) {
        (pairings[code] ?: throw IllegalArgumentException("no pairing code $code")).status = "expired"
    }

    fun setAlert(message: String?, title: String? = null, tone: String = "URGENT", seconds: Long = 60) {
        alert = message?.let { Alert(counter.incrementAndGet(), title, it, tone, System.currentTimeMillis() + seconds * 1000) }
    }

    fun requestUpdateCheck() = ++updateCheckToken

    fun requestDiagnostics() = ++diagnosticToken

    fun setWidgetData(mediaId: Long, data: JSONObject) {
        widgetData[mediaId] = data
    }

    /** A new call on a queue widget: it becomes the newest of its calls. */
    fun queueCall(mediaId: Long, label: String) {
        val data = widgetData.getOrPut(mediaId) { JSONObject().put("calls", JSONArray()) }
        synchronized(data) {
            val calls = data.getJSONArray("calls").objects()
            val count = calls.count { it.getString("label") == label } + 1
            val call = JSONObject().put("label", label).put("calledAtMs", System.currentTimeMillis()).put("callCount", count)
            data.put("calls", JSONArray(listOf(call) + calls))
        }
    }

    /** Publishes a command to a signage device over MQTT. */
    fun publishCommand(deviceId: String, command: JSONObject) = broker.publish(deviceId, command.toString())

    /** Serves [apk] as the release in /updates/latest.json; its SHA-256 is taken now. */
    fun publishRelease(apk: File, versionCode: Long, versionName: String, minSdk: Int = 26) {
        release = Release(apk, versionCode, versionName, minSdk, Content.sha256(apk.readBytes()))
    }

    fun kioskDevices(): List<KioskDevice> = kiosks.values.sortedBy { it.id }

    fun signageDevices(): List<SignageDevice> = signage.values.sortedBy { it.id }

    fun pairingCodes(): List<String> = pairings.keys().toList()

    // --- routing ---

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        val parts = path.trim('/').split('/')
        when {
            path.startsWith("/api/player/") -> kiosk(ex, method, parts.drop(2))
            path.startsWith("/api/v1/") -> v1(ex, method, parts.drop(2))
            path.startsWith("/media/") -> {
                kioskDevice(ex) ?: return ex.reply(401, JSONObject().put("error", "unknown token"))
                val file = content?.files?.get(parts[1].toLongOrNull()) ?: layouts.values.firstNotNullOfOrNull { it.files[parts[1].toLongOrNull()] }
                if (file == null) ex.reply(404, JSONObject()) else ex.replyBytes(200, file.readBytes(), Content.mimeType(file.name))
            }
            path.startsWith("/updates/") -> updates(ex, parts.drop(1))
            path.startsWith("/weather/v1/") -> weather(ex, parts.last(), ex.query())
            path.startsWith("/admin/") -> admin(ex, method, parts.drop(1), ex.query())
            else -> ex.reply(404, JSONObject().put("error", "no route $path"))
        }
    }

    // --- kiosk API ---

    private fun kiosk(ex: HttpExchange, method: String, parts: List<String>) {
        val token = ex.requestHeaders.getFirst("X-Device-Token")
            ?: return ex.reply(401, JSONObject().put("error", "no device token"))
        if (parts == listOf("register") && method == "POST") {
            JSONObject(ex.body()).getString("playerVersion")
            val device = kiosks.computeIfAbsent(token) {
                KioskDevice(counter.incrementAndGet(), token, (100_000 + random.nextInt(900_000)).toString())
            }
            return ex.reply(200, status(device))
        }
        val device = kiosks[token] ?: return ex.reply(401, JSONObject().put("error", "unknown device"))
        when (parts.firstOrNull()) {
            "status" -> ex.reply(200, status(device))
            "config" -> {
                val current = content ?: return ex.reply(404, JSONObject().put("error", "no content loaded"))
                ex.reply(200, current.kioskConfig(baseUrl, device.id, configVersion, System.currentTimeMillis()))
            }
            "heartbeat" -> {
                val body = JSONObject(ex.body())
                body.getString("playerVersion")
                heartbeats += body.put("deviceId", device.id)
                val desired = JSONObject()
                    .put("playlistId", content?.playlistId ?: JSONObject.NULL)
                    .put("configVersion", configVersion)
                    .put("campaignId", content?.campaignId ?: JSONObject.NULL)
                    .put("planVersion", content?.planVersion ?: 0)
                    .put("serverTime", Instant.now().toString())
                    .put("updateCheckToken", updateCheckToken)
                    .put("diagnosticToken", diagnosticToken)
                alert?.takeIf { it.endsAtMs > System.currentTimeMillis() }?.let {
                    desired.put("alert", JSONObject().put("id", it.id).put("title", it.title ?: JSONObject.NULL)
                        .put("message", it.message).put("tone", it.tone)
                        .put("remainingSeconds", (it.endsAtMs - System.currentTimeMillis() + 999) / 1000))
                }
                ex.reply(200, desired)
            }
            "diagnostics" -> {
                val body = JSONObject(ex.body())
                diagnostics += JSONObject().put("deviceId", device.id).put("report", body.getString("report"))
                    .put("issues", body.getInt("issues"))
                ex.reply(200, JSONObject())
            }
            "widgets" -> {
                val id = parts[1].toLong()
                val city = content?.weatherCities?.get(id)
                val data = if (city != null) weatherData(city) else widgetData[id] ?: JSONObject()
                ex.reply(200, JSONObject().put("data", synchronized(data) { JSONObject(data.toString()) })
                    .put("serverTimeMs", System.currentTimeMillis()))
            }
            "plays" -> {
                val records = JSONObject(ex.body()).getJSONArray("records").objects()
                records.forEach { it.getLong("seq"); it.getString("hash") }
                plays += records.map { it.put("deviceId", device.id) }
                ex.reply(200, JSONObject().put("acknowledgedSeq", records.maxOfOrNull { it.getLong("seq") } ?: 0))
            }
            else -> ex.reply(404, JSONObject())
        }
    }

    private fun status(device: KioskDevice): JSONObject {
        val json = JSONObject().put("deviceId", device.id).put("status", device.status).put("deviceName", "TV ${device.id}")
        if (device.status == "PENDING") {
            json.put("activationCode", device.code).put("pairingUrl", "$baseUrl/activate?code=${device.code}")
        }
        return json
    }

    private fun kioskDevice(ex: HttpExchange) = ex.requestHeaders.getFirst("X-Device-Token")?.let { kiosks[it] }

    // --- signage API (v1) ---

    private fun v1(ex: HttpExchange, method: String, parts: List<String>) {
        when (parts.joinToString("/")) {
            "devices/init-pairing" -> {
                val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
                val pairing = Pairing(code, System.currentTimeMillis() + 10 * 60_000)
                pairings[code] = pairing
                return ex.envelope(JSONObject().put("code", code).put("expiresAt", Instant.ofEpochMilli(pairing.expiresAtMs).toString()))
            }
        }
        if (parts.take(2) == listOf("devices", "pairing-poll")) {
            val pairing = pairings[parts[2]] ?: return ex.envelope(null, 404)
            if (pairing.status == "pending" && pairing.expiresAtMs < System.currentTimeMillis()) pairing.status = "expired"
            val json = JSONObject().put("status", pairing.status)
            pairing.device?.let { json.put("token", it.token).put("deviceId", it.id) }
            return ex.envelope(json)
        }
        if (parts.take(1) == listOf("media") && parts.getOrNull(3) == "original") {
            if (signage.values.none { it.mediaToken == ex.query()["mediaToken"] }) return ex.envelope(null, 401)
            val file = layouts.values.firstNotNullOfOrNull { it.files[parts[1].toLongOrNull()] } ?: return ex.envelope(null, 404)
            return ex.replyBytes(200, file.readBytes(), Content.mimeType(file.name))
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = signage.values.firstOrNull { it.token == token } ?: return ex.envelope(null, 401)
        when {
            parts == listOf("devices", "my-content") -> {
                val layoutId = scheduledLayout
                ex.envelope(JSONObject()
                    .put("scheduleResolution", layoutId?.let {
                        JSONObject().put("scheduleId", "schedule-$configVersion").put("layoutId", it).put("priority", 1)
                    } ?: JSONObject.NULL)
                    .put("manifestVersion", "v$configVersion"))
            }
            parts == listOf("devices", "heartbeat") -> {
                val body = JSONObject(ex.body())
                body.getString("appVersion")
                signageHeartbeats += body.put("deviceId", device.id)
                ex.envelope(JSONObject().put("ok", true).put("serverTime", Instant.now().toString())
                    .put("mqtt", JSONObject().put("url", broker.url).put("wsUrl", JSONObject.NULL)
                        .put("username", device.id).put("password", device.mqttPassword)))
            }
            parts.firstOrNull() == "layouts" -> {
                val layout = layouts[parts[1]] ?: return ex.envelope(null, 404)
                ex.envelope(layout.layout(parts[1], baseUrl))
            }
            parts == listOf("devices", "screenshot") -> {
                val form = multipart(ex)
                val requestId = String(form.getValue("requestId"))
                screenshots[requestId] = form.getValue("screenshot")
                ex.envelope(null)
            }
            parts == listOf("auth", "media-token") -> ex.envelope(JSONObject().put("token", device.mediaToken))
            else -> ex.envelope(null, 404)
        }
    }

    /** JWT-shaped token whose payload's "sub" is the device id. */
    private fun jwt(deviceId: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        fun part(json: JSONObject) = enc.encodeToString(json.toString().toByteArray())
        // The header names HS256, but the third part is random bytes, not an HMAC-SHA256 signature
        // over the first two parts, so the token cannot be verified as a JWT.
        return part(JSONObject().put("alg", "HS256").put("typ", "JWT")) + "." +
            part(JSONObject().put("sub", deviceId).put("iat", System.currentTimeMillis() / 1000)) + "." + token()
    }

    private fun token() = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** The form fields of a multipart/form-data body, by name. */
    private fun multipart(ex: HttpExchange): Map<String, ByteArray> {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val body = ex.requestBody.readBytes()
        val latin = String(body, Charsets.ISO_8859_1)
        return latin.split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { part ->
            val headers = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)!!.groupValues[1]
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    // --- update site ---

    private fun updates(ex: HttpExchange, parts: List<String>) {
        val current = release ?: return ex.reply(404, JSONObject())
        when (parts.firstOrNull()) {
            "latest.json" -> ex.reply(200, JSONObject().put("versionCode", current.versionCode)
                .put("versionName", current.versionName).put("apkUrl", current.file.name)
                .put("sha256", current.sha256).put("size", current.file.length()).put("minSdk", current.minSdk))
            current.file.name -> ex.replyBytes(200, current.file.readBytes(), "application/vnd.android.package-archive")
            else -> ex.reply(404, JSONObject())
        }
    }

    // --- weather (Open-Meteo's geocoding search and current forecast) ---

    private class City(val name: String, val lat: Double, val lon: Double, val tz: String, val tempC: Double, val code: Int, val humidity: Int, val windKmh: Double)

    private val cities = listOf(
        City("Lisboa", 38.72, -9.14, "Europe/Lisbon", 21.4, 1, 63, 14.0),
        City("São Paulo", -23.55, -46.63, "America/Sao_Paulo", 26.0, 61, 78, 9.0),
        City("Berlin", 52.52, 13.41, "Europe/Berlin", 4.5, 3, 81, 19.0),
        City("Tokyo", 35.68, 139.69, "Asia/Tokyo", 12.2, 0, 45, 7.0),
    )

    private fun weather(ex: HttpExchange, call: String, query: Map<String, String>) {
        when (call) {
            "search" -> {
                // Only a whole city name matches, ignoring case; Open-Meteo's geocoding search
                // also finds places from a partial name.
                val matches = cities.filter { it.name.equals(query["name"], ignoreCase = true) }
                ex.reply(200, if (matches.isEmpty()) JSONObject() else JSONObject().put("results", JSONArray(matches.map {
                    JSONObject().put("name", it.name).put("latitude", it.lat).put("longitude", it.lon).put("timezone", it.tz)
                })))
            }
            "forecast" -> {
                // Only the exact coordinates of the four table cities get a forecast, and any
                // other point gets 400, unlike Open-Meteo, which forecasts any valid latitude and
                // longitude.
                val city = cities.firstOrNull { it.lat == query["latitude"]?.toDouble() && it.lon == query["longitude"]?.toDouble() }
                    ?: return ex.reply(400, JSONObject().put("error", "unknown location"))
                val fahrenheit = query["temperature_unit"] == "fahrenheit"
                // The "current" block always holds these four values whatever the query asks for,
                // while Open-Meteo returns the variables named in the request along with a time
                // and an interval.
                ex.reply(200, JSONObject().put("current", JSONObject()
                    .put("temperature_2m", if (fahrenheit) city.tempC * 9 / 5 + 32 else city.tempC)
                    .put("weathercode", city.code).put("relativehumidity_2m", city.humidity)
                    .put("windspeed_10m", if (query["wind_speed_unit"] == "mph") city.windKmh / 1.609 else city.windKmh)))
            }
            else -> ex.reply(404, JSONObject())
        }
    }

    private fun weatherData(cityName: String): JSONObject {
        val city = cities.firstOrNull { it.name.equals(cityName, ignoreCase = true) } ?: return JSONObject()
        return JSONObject().put("city", city.name).put("temperature", city.tempC).put("weathercode", city.code)
            .put("humidity", city.humidity).put("wind", city.windKmh)
    }

    // --- admin (the operator's panel) ---

    private fun admin(ex: HttpExchange, method: String, parts: List<String>, q: Map<String, String>) {
        val result: Any? = when (parts.joinToString("/")) {
            "state" -> state()
            "load" -> loadContent(File(q.getValue("dir")), q["schedule"] != "false")
            "schedule" -> { scheduledLayout = q.getValue("layout").also { require(layouts.containsKey(it)) { "no layout $it" } }; configVersion++; null }
            "kiosk/activate" -> status(setKioskStatus("ACTIVE", q["code"], q["device"]?.toLong()))
            "kiosk/disable" -> status(setKioskStatus("DISABLED", q["code"], q["device"]?.toLong()))
            "kiosk/forget" -> forgetKiosk(q.getValue("device").toLong())
            "pairing/paired" -> markPaired(q.getValue("code")).let { JSONObject().put("deviceId", it.id) }
            "pairing/expire" -> expirePairing(q.getValue("code"))
            "alert" -> setAlert(q["message"], q["title"], q["tone"] ?: "URGENT", q["seconds"]?.toLong() ?: 60)
            "alert/clear" -> setAlert(null)
            "update-check" -> requestUpdateCheck()
            "diagnostics" -> requestDiagnostics()
            "widget" -> setWidgetData(q.getValue("media").toLong(), JSONObject(ex.body()))
            "queue/call" -> queueCall(q.getValue("media").toLong(), q.getValue("label"))
            "mqtt" -> publishCommand(q.getValue("device"), JSONObject(ex.body()))
            "release" -> publishRelease(File(q.getValue("file")), q.getValue("versionCode").toLong(),
                q.getValue("versionName"), q["minSdk"]?.toInt() ?: 26)
            else -> if (parts.firstOrNull() == "screenshots") {
                return screenshots[parts[1]]?.let { ex.replyBytes(200, it, "image/jpeg") } ?: ex.reply(404, JSONObject())
            } else return ex.reply(404, JSONObject().put("error", "no admin call ${parts.joinToString("/")} ($method)"))
        }
        ex.reply(200, result as? JSONObject ?: JSONObject().put("result", result?.toString() ?: JSONObject.NULL))
    }

    private fun state() = JSONObject()
        .put("kioskDevices", JSONArray(kioskDevices().map(::status)))
        .put("signageDevices", JSONArray(signageDevices().map { JSONObject().put("deviceId", it.id) }))
        .put("pairingCodes", JSONArray(pairings.values.map { JSONObject().put("code", it.code).put("status", it.status) }))
        .put("scheduledLayout", scheduledLayout ?: JSONObject.NULL).put("configVersion", configVersion)
        .put("heartbeats", heartbeats.size).put("signageHeartbeats", signageHeartbeats.size)
        .put("lastHeartbeat", heartbeats.lastOrNull() ?: JSONObject.NULL)
        .put("plays", JSONArray(synchronized(plays) { plays.takeLast(20) }))
        .put("diagnostics", JSONArray(synchronized(diagnostics) { diagnostics.toList() }))
        .put("screenshots", JSONArray(screenshots.keys.toList()))
        .put("mqttClients", broker.connectedClients())

    // --- HTTP helpers ---

    private fun HttpExchange.body() = requestBody.readBytes().toString(Charsets.UTF_8)

    private fun HttpExchange.query(): Map<String, String> = requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun HttpExchange.envelope(data: JSONObject?, code: Int = 200) = reply(code, JSONObject()
        .put("success", code == 200).put("data", data ?: JSONObject.NULL)
        .put("timestamp", Instant.now().toString()).put("requestId", "req-${counter.incrementAndGet()}"))

    private fun HttpExchange.reply(code: Int, json: JSONObject) =
        replyBytes(code, json.toString().toByteArray(), "application/json; charset=utf-8")

    private fun HttpExchange.replyBytes(code: Int, bytes: ByteArray, type: String) {
        responseHeaders.set("Content-Type", type)
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
    }
}
