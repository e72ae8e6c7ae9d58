package com.zalberix.player.proof

import java.security.MessageDigest

/**
 * Hash encadeado.
 *
 * `emitted_hash = SHA-256(prev_hash || seq || device_id || media_id || media_name || ...)`
 *
 * Os campos são separados por SEPARATOR (unit separator), que é removido dos textos
 * antes do hash, então (a,b,c) e (ab,c,...) não colidem.
 */
object PlayHash {

    /** No início da cadeia, sem hash anterior. */
    const val GENESIS = "0000000000000000000000000000000000000000000000000000000000000000"

    private const val SEPARATOR = '\u001F'

    fun compute(
        prevHash: String,
        seq: Long,
        deviceId: Long,
        mediaId: Long?,
        mediaName: String,
        mediaType: String,
        playlistId: Long?,
        campaignId: Long?,
        zoneName: String,
        startedAtMs: Long,
        durationMs: Long,
        plannedMs: Long?,
        completed: Boolean,
    ): String {
        // The field order is part of the hash. Reordering or adding fields changes every hash, so
        // existing chains would no longer recompute. Null ids become empty fields.
        val parts = listOf(
            prevHash,
            seq.toString(),
            deviceId.toString(),
            mediaId?.toString() ?: "",
            mediaName.clean(),
            mediaType.clean(),
            playlistId?.toString() ?: "",
            campaignId?.toString() ?: "",
            zoneName.clean(),
            startedAtMs.toString(),
            durationMs.toString(),
            plannedMs?.toString() ?: "",
            if (completed) "1" else "0",
        )
        val payload = parts.joinToString(SEPARATOR.toString())
        // UTF-8 bytes make non-ASCII names hash the same on every platform.
        val bytes = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
        // This gives 32 bytes as 64 lowercase hex characters, the same length as GENESIS.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun String.clean(): String = replace(SEPARATOR, ' ')
}
