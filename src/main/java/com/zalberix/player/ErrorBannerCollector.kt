package com.zalberix.player

import android.view.View
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ErrorBannerCollector(
    private val activity: MainActivity,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        activity.errorBanner.text = "⚠  $value"
        activity.errorBanner.visibility = View.VISIBLE
        // collect waits for emit to return, so each banner stays up ten seconds before the next.
        delay(10_000)
        activity.errorBanner.visibility = View.GONE
    }
}
