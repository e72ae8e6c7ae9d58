package com.zalberix.player.data.repository

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Hot stream of emergency states without replay; when the buffer is full the
 * oldest pending state is dropped.
 */
@Singleton
class EmergencyRepository @Inject constructor() {
    private val _state = MutableSharedFlow<EmergencyState>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val state: SharedFlow<EmergencyState> = _state.asSharedFlow()

    /**
     * Never suspends. With no collector the state is discarded, because nothing is replayed to
     * later subscribers.
     */
    fun emit(state: EmergencyState) { _state.tryEmit(state) }
}
