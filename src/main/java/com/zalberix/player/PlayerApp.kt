package com.zalberix.player

import android.app.Application
import com.zalberix.player.data.Settings
import com.zalberix.player.errors.ErrorReporter
import com.zalberix.player.restart.Restarter
import com.zalberix.player.telemetry.Level
import com.zalberix.player.telemetry.Telemetry

open class PlayerApp : Application() {
    override fun onCreate() {
        super.onCreate()

        // Os erros reportados também vão para a telemetria.
        ErrorReporter.shared.sink = { Telemetry.shared.event(Level.ERROR, it) }
        Telemetry.shared.event(Level.INFO, "Player iniciado (versão 0.14.87)")

        val settings = Settings(this)

        // Se o Player foi reaberto por um reinício automático, regista o motivo e limpa-o.
        settings.lastRestartReason?.let { motivo ->
            Telemetry.shared.event(Level.WARN, "O Player foi reaberto sozinho: $motivo")
            // Cleared after logging so the same reason is reported only once.
            settings.lastRestartReason = null
        }

        // Garante o alarme de vigia.
        Restarter.scheduleWatchdog(this)

        // On an uncaught crash, record the cause and schedule a restart, then hand over to the
        // previous handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is still called afterwards, so the normal crash handling continues.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // For example "IllegalStateException: boom". The text is capped at 300 characters
                // so the stored cause stays short.
                val cause = (error.javaClass.simpleName + (error.message?.let { ": $it" } ?: "")).take(300)
                settings.lastCrash = cause
                Restarter.scheduleAfterCrash(this, settings, "queda inesperada ($cause)")
            } catch (_: Throwable) {
                // best effort: never let the recorder itself crash before delegating
            }
            // Runs even if recording failed, so the crash is always handed on when a previous
            // handler exists.
            previous?.uncaughtException(thread, error)
        }
    }
}
