/*
 * Runs the update manager's routine inside the caller's coroutine.
 */
package com.zalberix.player

import com.zalberix.player.update.UpdateManager

internal class UpdateRunner(
    private val updates: UpdateManager,
) {
    suspend fun run() {
        updates.run()
    }
}
