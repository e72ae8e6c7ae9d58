package com.zalberix.player

import com.zalberix.player.update.UpdateRequestTrigger

internal class HeartbeatForwarder10(
    private val receiver: Any?,
) : Function1<Long, Unit> {
    override fun invoke(heartbeat: Long) {
        (this.receiver as UpdateRequestTrigger).onHeartbeat(heartbeat)
    }
}
