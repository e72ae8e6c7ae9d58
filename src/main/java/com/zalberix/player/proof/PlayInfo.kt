package com.zalberix.player.proof

/** A finished play, handed to the recorder. */
data class PlayInfo(
    val deviceId: Long,
    val mediaId: Long?,
    val mediaName: String,
    val mediaType: String,
    val playlistId: Long?,
    val campaignId: Long?,
    val campaignName: String?,
    val zoneName: String,
    val startedAtMs: Long,
    val durationMs: Long,
    val plannedMs: Long?,
    val completed: Boolean,
)
