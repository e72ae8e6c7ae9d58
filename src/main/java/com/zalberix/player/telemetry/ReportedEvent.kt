package com.zalberix.player.telemetry

/**
 * Ein gemeldetes Player-Ereignis mit fortlaufender Nummer [seq],
 * Schweregrad [level] und Zeitpunkt [atMillis].
 */
data class ReportedEvent(val seq: Long, val level: Level, val message: String, val atMillis: Long)
