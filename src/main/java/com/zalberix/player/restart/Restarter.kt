package com.zalberix.player.restart

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.zalberix.player.data.Settings

/**
 * Watchdog (AlarmManager, um alarme por motivo) que reabre o player.
 * As decisões ficam em [RestartPolicy]; aqui só se grava o estado e se
 * armam os alarmes.
 */
object Restarter {

    private const val REQUEST_WATCHDOG = 7102
    const val ACTION_WATCHDOG = "com.zalberix.player.WATCHDOG"

    /** Grava o sinal de "vivo" (por padrão, "agora"). */
    fun stampAlive(settings: Settings, now: Long = System.currentTimeMillis()) {
        settings.lastAliveAt = now
    }

    /** Usuário saiu de propósito: suspende a reabertura por um tempo. */
    fun userLeft(settings: Settings, now: Long = System.currentTimeMillis()) {
        settings.userExitUntil = now + RestartPolicy.USER_EXIT_GRACE_MS
    }

    /**
     * O player foi aberto novamente: zera a trava de saída de propósito,
     * reseta o pendente de crash e carimba o sinal de "vivo".
     */
    fun opened(settings: Settings, now: Long = System.currentTimeMillis()) {
        settings.userExitUntil = 0
        settings.pendingCrashRestart = false
        stampAlive(settings, now)
    }

    /**
     * Registra o crash, salva "por que fechou" e, com o auto-restart ligado,
     * agenda a reabertura conforme a escada. Devolve o atraso (ms) usado.
     */
    fun scheduleAfterCrash(
        context: Context,
        settings: Settings,
        reason: String,
        now: Long = System.currentTimeMillis(),
    ): Long {
        // Crashes older than the window are dropped before the new one is appended and stored.
        val recent = RestartPolicy.recentCrashes(settings.crashTimes, now)
        settings.crashTimes = recent
        settings.lastRestartReason = reason
        settings.pendingCrashRestart = true // sabemos que caiu
        // The size includes this crash, so the first crash within 15 min waits 3 s.
        val delay = RestartPolicy.crashDelayMs(recent.size)
        if (settings.autoRestart) setAlarm(context, delay, ACTION_CRASH, REQUEST_CRASH)
        return delay
    }

    /** (Re)arma o watchdog na [RestartPolicy.WATCHDOG_INTERVAL_MS]. */
    fun scheduleWatchdog(context: Context) =
        setAlarm(context, RestartPolicy.WATCHDOG_INTERVAL_MS, ACTION_WATCHDOG, REQUEST_WATCHDOG)

    private fun setAlarm(context: Context, delayMs: Long, action: String, requestCode: Int) {
        val app = context.applicationContext
        val alarm = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(app, RestartReceiver::class.java).apply { this.action = action }
        // The request code and FLAG_UPDATE_CURRENT give each reason a single slot. Rearming the
        // watchdog replaces its pending alarm instead of adding another, and crash and watchdog
        // alarms never replace each other.
        val pending = PendingIntent.getBroadcast(
            app,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0,
        )
        // elapsedRealtime matches ELAPSED_REALTIME_WAKEUP below, so wall-clock changes do not
        // shift the alarm and it wakes the device. Example: the watchdog fires 120 s from now.
        val triggerAt = SystemClock.elapsedRealtime() + delayMs
        try {
            when {
                // Android 12+: sem permissão de alarme exato, usa o inexato.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !alarm.canScheduleExactAlarms() ->
                    alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ->
                    alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
                else -> alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
            }
        } catch (e: SecurityException) {
            // Exact alarms can still be refused. Fall back to a plain inexact alarm rather than
            // leave the player without one.
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
        }
    }

    private const val REQUEST_CRASH = 7101
    const val ACTION_CRASH = "com.zalberix.player.RESTART_AFTER_CRASH"
}
