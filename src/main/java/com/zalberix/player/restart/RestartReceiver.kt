package com.zalberix.player.restart

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalberix.player.LaunchHelper
import com.zalberix.player.data.Settings

/**
 * Recebe os alarmes de crash e do watchdog e, quando a política permite,
 * traz o player de volta. Re-arma o watchdog a cada passada (cadeia periódica).
 */
class RestartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val settings = Settings(context)
        val now = System.currentTimeMillis()
        // Intents with any other action are ignored.
        when (intent.action) {
            Restarter.ACTION_CRASH -> {
                reopen(context, settings, now, force = true)
            }
            Restarter.ACTION_WATCHDOG -> {
                // Rearmed before deciding, so the periodic chain continues even when reopen
                // returns early without a relaunch.
                Restarter.scheduleWatchdog(context) // mantém a varredura viva
                reopen(context, settings, now, force = false)
            }
        }
    }

    private fun reopen(context: Context, settings: Settings, now: Long, force: Boolean) {
        // Crash confirmado: força mesmo após saída recente (o app caiu, e não o
        // usuário). Fechamento normal (sem crash) respeita a saída de propósito.
        val go = if (force) {
            // A crash alarm acts only while the crash is still pending. Once opened() clears the
            // flag, a late crash alarm does nothing.
            settings.autoRestart && settings.pendingCrashRestart
        } else {
            RestartPolicy.shouldRelaunch(
                now, settings.autoRestart, settings.lastAliveAt, settings.userExitUntil,
            )
        }
        if (!go) return
        // Fechamento normal (sem crash): registra a causa. (Crash já registrou a sua.)
        if (!force) {
            settings.lastRestartReason =
                "o Player não estava aberto (fechado pelo sistema ou por alguém)"
        }
        // Mantém o receiver ativo até o lançamento terminar.
        val pending = goAsync()
        LaunchHelper.launchPlayer(context) { pending.finish() }
    }
}
