package com.zalberix.player.util

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Offset between the server's clock and this device's, from the heartbeat round trips. The
 * sample with the shortest round trip among the recent ones is trusted most.
 */
@Singleton
class ClockSync @Inject constructor() {
    private val samples = ArrayDeque<Pair<Long, Long>>() // round trip to offset

    /** [t0] request sent and [deviceMs] answer received (device clock); [serverMs] the server's time. */
    @Synchronized
    fun recordSample(t0: Long, deviceMs: Long, serverMs: Long) {
        // The server stamped its time around the middle of the round trip.
        samples.addLast((deviceMs - t0) to serverMs - (t0 + deviceMs) / 2)
        if (samples.size > MAX_SAMPLES) samples.removeFirst()
    }

    /** Server time [serverMs] as a time on this device's clock. */
    @Synchronized
    fun toLocalTime(serverMs: Long): Long = serverMs - (samples.minByOrNull { it.first }?.second ?: 0L)

    private companion object {
        const val MAX_SAMPLES = 8
    }
}
