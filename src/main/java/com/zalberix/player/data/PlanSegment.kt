package com.zalberix.player.data

/** Um segmento do plano offline, entre [fromMs] e [toMs]. */
data class PlanSegment(
    val fromMs: Long,
    val toMs: Long,
    val campaignId: Long?,
    val campaignName: String?,
    val playlistId: Long?,
    /** Revisão da playlist neste segmento. */
    val configVersion: Long,
)
