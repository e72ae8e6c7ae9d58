/*
 * Implements the player's server calls with OkHttp. Each public method goes through call or fetch:
 * the request gets the token header in request, runs as a blocking execute on Dispatchers.IO, and
 * passes through checked before its body is read as a string. Json's helpers then parse that text
 * into results. baseUrl is a function read on each call, so a changed server address applies from
 * the next request on. download differs by handing the body stream to a consumer instead of
 * reading it into a string.
 */
package com.zalberix.player.data

import com.zalberix.player.proof.PlayLog
import com.zalberix.player.proof.PlayRecord
import com.zalberix.player.telemetry.HeartbeatReport
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The kiosk player's server API over HTTP. Every call carries the device token; 401 becomes
 * [UnauthorizedException] and any other non-2xx answer an [ApiException].
 */
class HttpPlayerApi(
    private val baseUrl: () -> String,
    private val http: OkHttpClient = TlsTrust.apply(OkHttpClient.Builder())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) : PlayerApi, MediaDownloader {

    override suspend fun register(token: String, playerVersion: String): PlayerStatus =
        Json.parseStatus(call(token, "register", JSONObject().put("playerVersion", playerVersion)))

    override suspend fun status(token: String): PlayerStatus = Json.parseStatus(call(token, "status"))

    override suspend fun config(token: String): FetchedConfig {
        // The raw body is kept next to the parsed config, so both travel together in
        // FetchedConfig.
        val raw = call(token, "config")
        return FetchedConfig(Json.parseConfig(raw), raw)
    }

    override suspend fun heartbeat(
        token: String,
        playerVersion: String,
        syncedConfigVersion: Long,
        report: HeartbeatReport,
        planUntilMs: Long,
        hardware: Hardware?,
    ): Desired = Json.parseDesired(
        call(token, "heartbeat", Json.heartbeatBody(playerVersion, syncedConfigVersion, report, planUntilMs, hardware)),
    )

    /**
     * The reply body is discarded; only the exceptions from checked reach the caller.
     */
    override suspend fun sendDiagnostics(token: String, report: String, issues: Int) {
        call(token, "diagnostics", JSONObject().put("report", report).put("issues", issues))
    }

    /**
     * Fetches the given full URL rather than a path under baseUrl, and still sends the device
     * token.
     */
    override suspend fun widgetData(token: String, url: String): String = fetch(token, Request.Builder().url(url))

    override suspend fun sendPlays(token: String, deviceTimeMs: Long, records: List<PlayRecord>): Long {
        val body = JSONObject().put("deviceTimeMs", deviceTimeMs).put("records", JSONArray(records.map(PlayLog::toJson)))
        // Returns the server's acknowledgedSeq; getLong throws if the reply lacks it.
        return JSONObject(call(token, "plays", body)).getLong("acknowledgedSeq")
    }

    override suspend fun <T> download(token: String, url: String, consume: (InputStream) -> T): T =
        withContext(Dispatchers.IO) {
            // consume runs inside use, so it must finish reading the stream before it returns; the
            // response is closed right after.
            http.newCall(request(token, Request.Builder().url(url))).execute().use { response ->
                consume(checked(response).body!!.byteStream())
            }
        }

    /** GET (no body) or POST of [body] to the player API's [path] under the server URL. */
    private suspend fun call(token: String, path: String, body: JSONObject? = null): String {
        // trimEnd avoids a double slash: a base ending in '/', such as host/, gives
        // host/api/player/status.
        val builder = Request.Builder().url("${baseUrl().trimEnd('/')}/api/player/$path")
        // With a body the request becomes a POST; without one the builder keeps its default GET.
        body?.let { builder.post(it.toString().toRequestBody(JSON)) }
        return fetch(token, builder)
    }

    private suspend fun fetch(token: String, builder: Request.Builder): String = withContext(Dispatchers.IO) {
        http.newCall(request(token, builder)).execute().use { checked(it).body?.string().orEmpty() }
    }

    private fun request(token: String, builder: Request.Builder) = builder.header(TOKEN_HEADER, token).build()

    private fun checked(response: Response): Response {
        if (response.code == 401) throw UnauthorizedException()
        // 401 is checked first, so it never turns into an ApiException. The message is the first
        // 200 characters of the error body, or the HTTP reason phrase when that is blank.
        if (!response.isSuccessful) throw ApiException(response.code, response.body?.string()?.take(200).orEmpty().ifBlank { response.message })
        return response
    }

    private companion object {
        const val TOKEN_HEADER = "X-Device-Token"
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
