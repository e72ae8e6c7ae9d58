package com.zalberix.player

import com.zalberix.player.update.UpdateRequestTrigger

/**
 * Acts as a bound onHeartbeat(Long) reference; the receiver must be an UpdateRequestTrigger.
 */
internal class HeartbeatForwarder9(
    private val receiver: Any?,
) : Function1<Long, Unit> {
    /**
     * The receiver must be an UpdateRequestTrigger, or this cast throws ClassCastException.
     */
    override fun invoke(heartbeat: Long) {
        (this.receiver as UpdateRequestTrigger).onHeartbeat(heartbeat)
    }
}
