package com.zalberix.player

internal class ReportMessageObserver(
    private val activity: MainActivity,
) {
    /**
     * Messages are handled one at a time, one banner after another.
     */
    suspend fun run() {
        // Screen errors flash as an overlay banner.
        activity.reporter.messages.collect(ErrorBannerCollector(activity))
    }
}
