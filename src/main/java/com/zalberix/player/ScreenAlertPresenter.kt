/*
 * Passes each emitted screen alert, which may be null, straight to the activity's showAlert in the
 * collecting coroutine.
 */
package com.zalberix.player

import com.zalberix.player.data.ScreenAlert
import kotlinx.coroutines.flow.FlowCollector

internal class ScreenAlertPresenter(
    private val activity: MainActivity,
) : FlowCollector<ScreenAlert?> {
    override suspend fun emit(value: ScreenAlert?) {
        activity.showAlert(value)
    }
}
