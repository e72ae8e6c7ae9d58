package com.zalberix.player.telemetry

/** Play-of-Proof: wie oft und wie lange ein Asset seit der letzten Bestätigung lief. */
data class PlayCount(val mediaId: Long, val count: Int, val seconds: Long)
