package com.zalberix.player.telemetry

/**
 * Telemetry-Payload eines Heartbeats. `null`-Werte/leere Listen bedeuten
 * "nichts zu berichten".
 */
data class HeartbeatReport(
    val currentMediaId: Long?,
    val events: List<ReportedEvent>,
    val plays: List<PlayCount>,
) {
    /**
     * currentMediaId is ignored, so a report carrying only a media id is empty.
     */
    val isEmpty: Boolean get() = events.isEmpty() && plays.isEmpty()

    companion object {
        val EMPTY = HeartbeatReport(null, emptyList(), emptyList())
    }
}
