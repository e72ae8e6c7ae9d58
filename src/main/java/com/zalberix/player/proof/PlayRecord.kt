package com.zalberix.player.proof

/**
 * Um registro do log de prova de veiculação.
 *
 * @property seq número de sequência do registro.
 * @property prevHash [hash] do registro anterior, que encadeia o log.
 * @property hash hash próprio do registro.
 */
data class PlayRecord(
    val seq: Long,
    val mediaId: Long?,
    val mediaName: String,
    val mediaType: String,
    val playlistId: Long?,
    val campaignId: Long?,
    val campaignName: String?,
    val zoneName: String,
    /** Horário em que a mídia entrou no ar (ms). */
    val startedAtMs: Long,
    /** Por quanto tempo realmente ficou visível. */
    val durationMs: Long,
    /** Por quanto tempo estava planejada. */
    val plannedMs: Long?,
    val completed: Boolean,
    val prevHash: String,
    val hash: String,
)
