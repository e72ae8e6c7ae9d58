/*
 * Exposes the layout the player screen should render, plus emergency and screenshot event streams
 * passed straight through from their repositories. At construction it blocks on a one-off read of
 * the cached layout, which only seeds the initial value of layoutState. After that, layoutState
 * follows the live scheduled and quick-play layout flows, which are collected eagerly in
 * viewModelScope for the ViewModel's lifetime.
 */
package com.zalberix.player.ui.player

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalberix.player.data.repository.ContentRepository
import com.zalberix.player.data.repository.EmergencyRepository
import com.zalberix.player.data.repository.EmergencyState
import com.zalberix.player.data.repository.ScreenshotRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking

@HiltViewModel
class PlayerViewModel @Inject constructor(
    private val contentRepository:    ContentRepository,
    emergencyRepository:  EmergencyRepository,
    screenshotRepository: ScreenshotRepository
) : ViewModel() {

    // Read the cached layout synchronously so the first frame can already show content.
    private val initialState: LayoutState = runBlocking {
        val cached = contentRepository.getActiveLayoutNow()
        if (cached != null) {
            Log.i("PlayerViewModel", "INSTANT DISPLAY: Loaded cached layout ${cached.id} from Room in <1ms")
            LayoutState.Ready(cached)
        } else {
            Log.w("PlayerViewModel", "No cached content — first boot or fresh install")
            // Loading is only the seed used before the first emission; once combine emits, the
            // state is always Ready or NoContent.
            LayoutState.Loading
        }
    }

    // A quick-play layout takes precedence over the scheduled one.
    val layoutState: StateFlow<LayoutState> = combine(
        contentRepository.getActiveLayout(),
        contentRepository.quickPlayLayout
    ) { scheduled, quickPlay ->
        val pick = quickPlay ?: scheduled
        // combine emits only after both flows have emitted at least once, so until then the cached
        // seed stays on screen; if both values are null the result is NoContent.
        when {
            pick != null -> LayoutState.Ready(pick)
            else         -> LayoutState.NoContent
        }
    }.stateIn(
        scope        = viewModelScope,
        started      = SharingStarted.Eagerly,
        initialValue = initialState
    )

    val emergencyState: SharedFlow<EmergencyState> = emergencyRepository.state
    val screenshotRequest: SharedFlow<String> = screenshotRepository.requests
}
