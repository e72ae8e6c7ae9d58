/*
 * Repeatedly stamps the restarter's keep-alive marker from the activity's settings until the
 * coroutine is cancelled.
 */
package com.zalberix.player

import com.zalberix.player.restart.RestartPolicy
import com.zalberix.player.restart.Restarter
import kotlinx.coroutines.delay

/**
 * Stamps the keep-alive marker of [Restarter] every 30 seconds.
 */
internal class StampAliveLoop(
    private val activity: MainActivity,
) {
    suspend fun run() {
        while (true) {
            // Stamping before the first delay writes the marker as soon as the loop starts.
            Restarter.stampAlive(activity.settings)
            delay(RestartPolicy.ALIVE_EVERY_MS)
        }
    }
}
