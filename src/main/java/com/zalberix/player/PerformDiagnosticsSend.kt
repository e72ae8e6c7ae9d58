package com.zalberix.player

import android.widget.Toast
import com.zalberix.player.diagnostics.DiagnosticsReport

/** Sends the diagnostics report; toasts the outcome unless it was a silent (automatic) send. */
internal suspend fun MainActivity.performDiagnosticsSend(silent: Boolean, report: DiagnosticsReport) {
    // Any exception from the send, cancellation included, counts as a failure instead of
    // propagating.
    val ok = runCatching {
        api.sendDiagnostics(settings.deviceToken, report.text(), report.issues)
    }.isSuccess
    if (!silent) Toast.makeText(this, if (ok) R.string.diag_sent else R.string.diag_failed, Toast.LENGTH_LONG).show()
}
