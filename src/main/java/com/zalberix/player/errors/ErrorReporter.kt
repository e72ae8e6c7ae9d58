package com.zalberix.player.errors

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Publica os erros que o operador precisa ver na própria TV.
 *
 * Dedupe: a MESMA falha pode se repetir em loop; sem dedupe a caixa de erro ficaria piscando sem
 * parar. Cada mensagem distinta só aparece de novo se a última exibição tiver sido há mais de
 * [dedupeMs] (default 5 min).
 *
 * `sink` recebe só mensagens novas, já passadas pelo dedupe.
 */
class ErrorReporter(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val dedupeMs: Long = DEFAULT_DEDUPE_MS,
) {
    // With DROP_OLDEST, tryEmit never fails. A slow collector loses the oldest messages beyond 16.
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val messages: SharedFlow<String> = _messages

    /** Callback opcional, chamado com cada mensagem nova. */
    @Volatile
    var sink: ((String) -> Unit)? = null

    // Only touched inside the synchronized report.
    private val lastShown = HashMap<String, Long>()

    /** @return true se a notificação foi emitida (não foi dedupe). */
    @Synchronized
    fun report(message: String, repeatAfterMs: Long = dedupeMs): Boolean {
        val now = clock()
        val last = lastShown[message]
        // With the default 300 000 ms, a message shown at 1 000 is dropped at 250 000 and shown
        // again at 301 000. Suppressed repeats leave the timestamp alone, so they never extend the
        // window.
        if (last != null && now - last < repeatAfterMs) return false
        lastShown[message] = now
        _messages.tryEmit(message)
        // Runs while holding this object's lock.
        sink?.invoke(message)
        return true
    }

    companion object {
        /**
         * 5 × 60 000 = 300 000 ms.
         */
        const val DEFAULT_DEDUPE_MS = 5 * 60_000L

        /** Por quanto tempo a notificação fica na tela. */
        const val DISPLAY_MS = 10_000L

        /** Instância única do processo. */
        val shared: ErrorReporter = ErrorReporter()
    }
}
