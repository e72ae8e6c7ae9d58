package com.zalberix.player.diagnostics

/**
 * Uma linha de diagnóstico: o que está sendo medido, o valor em português
 * simples e se está verde (`ok`).
 */
data class DiagnosticLine(
    val label: String,
    val value: String,
    val ok: Boolean,
)
