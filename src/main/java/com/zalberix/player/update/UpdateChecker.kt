package com.zalberix.player.update

import com.zalberix.player.data.TlsTrust
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Consulta o manifesto de release e decide se há atualização. O cliente padrão
 * reusa o [TlsTrust].
 */
class UpdateChecker(
    private val http: OkHttpClient = TlsTrust.apply(OkHttpClient.Builder())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
    private val deviceSdk: Int,
) {
    /**
     * @param manifestUrl URL do `latest.json`.
     * @param currentVersionCode `versionCode` instalado.
     */
    suspend fun check(manifestUrl: String, currentVersionCode: Long): UpdateCheck =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(manifestUrl)
                // Evita receber um manifesto antigo de cache.
                .header("Cache-Control", "no-cache")
                .build()
            // execute() blocks, hence Dispatchers.IO; use closes the response on success and on
            // throw.
            val body = http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("latest.json respondeu HTTP ${response.code}")
                }
                // A missing body becomes empty text, which parse rejects as invalid JSON.
                response.body?.string().orEmpty()
            }
            val release = ReleaseJson.parse(body, manifestUrl)
            // versionCode is checked first, so an equal or older release is UpToDate even when its
            // minSdk is too high.
            when {
                release.versionCode <= currentVersionCode -> UpdateCheck.UpToDate
                release.minSdk > deviceSdk -> UpdateCheck.Incompatible(release, deviceSdk)
                else -> UpdateCheck.Available(release)
            }
        }
}
