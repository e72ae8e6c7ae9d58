package com.zalberix.player.time

import android.os.SystemClock

/**
 * Relógio confiável: a hora do servidor do último contato, avançada pelo relógio monotônico, de
 * modo que um relógio da TV errado ou alterado não mexe nela. Antes do primeiro contato vale a hora
 * do aparelho corrigida pela diferença guardada no último contato.
 */
class TrustedClock(
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
    private val store: ClockOffsetStore? = null,
    private val wallClock: () -> Long = { System.currentTimeMillis() },
) {
    /** Uptime at the last sync paired with the server time then; null before any sync. */
    @Volatile
    private var anchor: Pair<Long, Long>? = null

    /** Trusted wall-clock time (epoch ms). */
    fun now(): Long = anchor?.let { (at, server) -> server + (elapsedRealtime() - at) }
        ?: (wallClock() + (store?.clockOffsetMs ?: 0L))

    /** Monotonic milliseconds, for measuring intervals. */
    fun uptime(): Long = elapsedRealtime()

    /** Sets the clock to the server's [serverTimeMs]; 0 or less (unknown) changes nothing. */
    fun sync(serverTimeMs: Long) {
        if (serverTimeMs <= 0L) return
        anchor = elapsedRealtime() to serverTimeMs
        store?.clockOffsetMs = serverTimeMs - wallClock()
    }
}
