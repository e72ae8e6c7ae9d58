package com.zalberix.player

import com.zalberix.player.update.UpdateRequestTrigger

/**
 * Acts as a bound onHeartbeat(Long) reference of the given UpdateRequestTrigger.
 */
internal class HeartbeatTokenForwarder(
    private val trigger: UpdateRequestTrigger,
) : Function1<Long, Unit> {
    /**
     * Hands the heartbeat's token to the trigger, which decides whether to act on it.
     */
    override fun invoke(token: Long) {
        trigger.onHeartbeat(token)
    }
}
