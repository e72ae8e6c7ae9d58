package com.zalberix.player.update

import java.net.URI
import java.net.URISyntaxException
import org.json.JSONException
import org.json.JSONObject

/**
 * Interpreta o manifesto `latest.json` publicado pela release do player:
 *
 * ```json
 * {
 *   "versionCode": 101,            // obrigatório — comparado com o instalado
 *   "versionName": "1.0.1",        // opcional — padrão é o versionCode
 *   "apkUrl": "player-1.0.1.apk",  // obrigatório — pode ser relativo ao manifesto
 *   "sha256": "9f86d0...",         // obrigatório — 64 hex
 *   "size": 10485760,              // opcional
 *   "minSdk": 21,                  // opcional
 *   "notes": "…"                   // opcional
 * }
 * ```
 */
object ReleaseJson {

    /**
     * @param manifestUrl URL do próprio `latest.json`, usada para resolver `apkUrl` relativo.
     * @throws URISyntaxException quando `manifestUrl` não é uma URI válida.
     */
    @Throws(URISyntaxException::class)
    fun parse(raw: String, manifestUrl: String): Release {
        val json = try {
            JSONObject(raw)
        } catch (e: JSONException) {
            // Rewrapped so that malformed JSON and missing fields both surface as
            // IllegalArgumentException.
            throw IllegalArgumentException("latest.json inválido", e)
        }
        val apkUrlRaw = json.optString("apkUrl")
        require(apkUrlRaw.isNotBlank()) { "latest.json sem apkUrl" }
        // Lowercased before matching, so uppercase hex is accepted and always stored in lowercase.
        val sha256 = json.optString("sha256").lowercase()
        require(SHA256.matches(sha256)) { "latest.json com sha256 inválido" }
        // A missing, non-numeric, zero or negative versionCode falls to -1 or below and is
        // rejected.
        val versionCode = json.optLong("versionCode", -1)
        require(versionCode > 0) { "latest.json sem versionCode" }
        // A relative apkUrl resolves against the manifest's directory; an absolute one replaces
        // it. Absent size becomes 0 and absent minSdk 21.
        return Release(
            versionCode = versionCode,
            versionName = json.optString("versionName", versionCode.toString()),
            apkUrl = URI(manifestUrl).resolve(apkUrlRaw).toString(),
            sha256 = sha256,
            size = json.optLong("size", 0),
            minSdk = json.optInt("minSdk", 21),
            notes = json.optString("notes").ifBlank { null },
        )
    }

    /**
     * matches() needs the whole string, so exactly 64 hex characters.
     */
    private val SHA256 = Regex("[0-9a-f]{64}")
}
