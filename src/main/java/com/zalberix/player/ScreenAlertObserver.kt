/*
 * Feeds each engine alert, including null, to a ScreenAlertPresenter.
 */
package com.zalberix.player

internal class ScreenAlertObserver(
    private val activity: MainActivity,
) {
    suspend fun run() {
        activity.engine.alert.collect(ScreenAlertPresenter(activity))
    }
}
