package com.zalberix.player

import com.zalberix.player.update.UpdateRequestTrigger
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Acts as a bound onHeartbeat(Long) reference; the receiver must be an UpdateRequestTrigger.
 */
private class HeartbeatForwarder9(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, UpdateRequestTrigger::class.java, "onHeartbeat", "onHeartbeat(J)V", 0),
    Function1<Long, Unit> {
    /**
     * The receiver must be an UpdateRequestTrigger, or this cast throws ClassCastException.
     */
    override fun invoke(heartbeat: Long) {
        (this.receiver as UpdateRequestTrigger).onHeartbeat(heartbeat)
    }
}
