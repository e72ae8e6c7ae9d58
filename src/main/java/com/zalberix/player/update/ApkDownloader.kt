/*
 * Streams the release APK into a .part file beside the target and checks its byte count and
 * SHA-256. It then renames the file onto the target, all on the IO dispatcher.
 */
package com.zalberix.player.update

import com.zalberix.player.data.TlsTrust
import java.io.File
import java.io.IOException
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Baixa o APK de uma [Release] e confere tamanho e SHA-256 antes de entregá-lo. Um arquivo que não
 * confere é apagado e vira [UpdateIntegrityException]; nada incompleto fica no destino.
 */
class ApkDownloader(
    private val http: OkHttpClient = TlsTrust.apply(OkHttpClient.Builder())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
) {
    suspend fun download(release: Release, target: File): File = withContext(Dispatchers.IO) {
        target.parentFile?.mkdirs()
        val partial = File(target.path + ".part")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val size = http.newCall(Request.Builder().url(release.apkUrl).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("APK respondeu HTTP ${response.code}")
                // DigestInputStream feeds every byte read into digest, so the file needs no second
                // pass.
                DigestInputStream(response.body!!.byteStream(), digest).use { input ->
                    partial.outputStream().use { input.copyTo(it) }
                }
            }
            // A size of 0 skips this check. Otherwise 4,999 bytes against an expected 5,000 fail.
            if (release.size > 0 && size != release.size) {
                throw UpdateIntegrityException("APK com $size bytes, esperados ${release.size}")
            }
            // Each byte becomes two lower-case hex digits, 64 in all. The comparison is exact, so
            // the case must match.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (actual != release.sha256) throw UpdateIntegrityException("SHA-256 do APK não confere")
            if (!partial.renameTo(target)) throw IOException("Não foi possível gravar ${target.name}")
            target
        } finally {
            // After a successful rename there is nothing left to delete. On any failure this drops
            // the partial bytes.
            partial.delete()
        }
    }
}
