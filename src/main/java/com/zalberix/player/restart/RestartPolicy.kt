package com.zalberix.player.restart

/**
 * Lógica pura de watchdog/reinício — as decisões do que fazer, sem tocar em
 * Android. O acionamento (AlarmManager etc.) fica em [Restarter].
 */
object RestartPolicy {

    /** De quanto em quanto tempo o vivo é carimbado enquanto a tela está no ar. */
    const val ALIVE_EVERY_MS: Long = 30_000L

    /** Sem carimbar por mais que isso => o app sumiu (fechado/morreu). Reabre. */
    const val STALE_AFTER_MS: Long = 150_000L

    /** Após o usuário sair de propósito, não reabrir por este tempo. */
    const val USER_EXIT_GRACE_MS: Long = 10 * 60_000L

    /**
     * Atualiza o histórico de crashes com "agora", mantendo só os da janela
     * de [CRASH_WINDOW_MS]. Devolve a lista nova.
     */
    fun recentCrashes(history: List<Long>, now: Long): List<Long> =
        history.filter { (now - it) in 0..CRASH_WINDOW_MS } + now

    /**
     * Atraso (ms) antes de reabrir, segundo a escada: quem já caiu mais vezes
     * na janela espera mais.
     */
    fun crashDelayMs(recentCount: Int): Long {
        // Example: one recent crash waits 3 s, two wait 10 s, five or more wait 300 s. A count of
        // 0 clamps to the first step.
        val idx = (recentCount - 1).coerceIn(0, CRASH_DELAYS_MS.lastIndex)
        return CRASH_DELAYS_MS[idx]
    }

    /**
     * O watchdog deve reabrir o player agora? Pré-condições:
     *  - a função está ligada (`enabled`);
     *  - o usuário não saiu por conta própria há pouco (`userExitUntil`).
     * Então reabre se nunca houve sinal de "vivo" ou se ele é mais antigo que
     * [STALE_AFTER_MS].
     */
    fun shouldRelaunch(
        now: Long,
        enabled: Boolean,
        lastAliveAt: Long,
        userExitUntil: Long,
    ): Boolean {
        if (!enabled) return false
        if (now < userExitUntil) return false // usuário saiu de propósito: não briga
        // A lastAliveAt of 0 or less means no alive stamp was ever written. Exactly 150 s after
        // the stamp still counts as alive; only a longer gap relaunches.
        return lastAliveAt <= 0 || (now - lastAliveAt) > STALE_AFTER_MS
    }

    /** Janela (ms) em que um crash anterior ainda conta no crash-loop (15 min). */
    const val CRASH_WINDOW_MS: Long = 15 * 60_000L

    /** Intervalo do watchdog (ms), abaixo de [STALE_AFTER_MS]. */
    const val WATCHDOG_INTERVAL_MS: Long = 2 * 60_000L

    /**
     * Kept ascending so that more recent crashes never wait less.
     */
    private val CRASH_DELAYS_MS = longArrayOf(3_000L, 10_000L, 30_000L, 60_000L, 300_000L)
}
