package com.zalberix.player

import android.view.View
import kotlinx.coroutines.delay

/**
 * Refreshes the on-screen server info every five seconds, but only while the
 * overlay is shown.
 */
internal class ServerInfoRefresher(
    private val activity: MainActivity,
) {
    suspend fun run() {
        while (true) {
            // Waiting first means nothing is refreshed until five seconds after start.
            delay(5_000)
            if (activity.overlay.visibility == View.VISIBLE) activity.serverInfo.text = activity.serverInfoText()
        }
    }
}
