/*
 * Shows each reported message in the activity's error banner, prefixed with a warning sign, then
 * hides the banner after ErrorReporter.DISPLAY_MS.
 */
package com.zalberix.player

import android.view.View
import com.zalberix.player.errors.ErrorReporter
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ErrorBannerCollector(
    private val activity: MainActivity,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        activity.errorBanner.text = "⚠  $value"
        activity.errorBanner.visibility = View.VISIBLE
        // Because emit suspends here, later messages wait until this one's display time ends, so
        // they appear one after another.
        delay(ErrorReporter.DISPLAY_MS)
        activity.errorBanner.visibility = View.GONE
    }
}
