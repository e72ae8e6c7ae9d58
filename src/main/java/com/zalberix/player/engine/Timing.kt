package com.zalberix.player.engine

// Cadências do loop do motor, agrupadas num só lugar. Todas em milissegundos.
data class Timing(
    val activationPollMs: Long = 5_000,
    val heartbeatMs: Long = 30_000,
    val retryMs: Long = 10_000,
    val disabledPollMs: Long = 30_000,
    val offlineCheckMs: Long = 15_000,
    val offlineAfterMs: Long = 75_000,
    val widgetRefreshMs: Long = 600_000,
)
