package com.zalberix.player

import com.zalberix.player.update.UpdateRequestTrigger
import kotlin.jvm.internal.FunctionReferenceImpl

private class HeartbeatForwarder10(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, UpdateRequestTrigger::class.java, "onHeartbeat", "onHeartbeat(J)V", 0),
    Function1<Long, Unit> {
    override fun invoke(heartbeat: Long) {
        (this.receiver as UpdateRequestTrigger).onHeartbeat(heartbeat)
    }
}
