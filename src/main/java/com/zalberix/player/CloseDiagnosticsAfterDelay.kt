package com.zalberix.player

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.delay

/** Dismisses the diagnostics dialog after 90 seconds if it is still showing. */
internal suspend fun closeDiagnosticsAfterDelay(dialog: AlertDialog) {
    delay(DIAGNOSTICS_AUTO_CLOSE_MS)
    // The user may already have closed it, so dismiss only while it is still showing.
    if (dialog.isShowing) dialog.dismiss()
}
