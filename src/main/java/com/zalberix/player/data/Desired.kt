/*
 * Value type for the state the player should reach.
 */
package com.zalberix.player.data

/**
 * Only playlistId and configVersion are required; every other field defaults to zero or null.
 */
data class Desired(
    val playlistId: Long?,
    val configVersion: Long,
    val updateCheckToken: Long = 0L,
    val campaignId: Long? = null,
    val planVersion: Long = 0L,
    val serverTimeMs: Long = 0L,
    val diagnosticToken: Long = 0L,
    val alert: ScreenAlert? = null,
    val alertRemainingSeconds: Long = 0L,
)
