package com.zalberix.player.diagnostics

/**
 * Tudo que o diagnóstico precisa saber sobre o aparelho, copiado de uma vez só.
 *
 * Existe para a fórmula nunca tocar em Android, rede, relógio ou armazenamento:
 * ela recebe isto e devolve dados.
 */
data class DiagnosticsInput(
    val version: String,
    val model: String,
    val androidRelease: String,
    val ramMb: Long,
    val serverUrl: String,
    val internet: Boolean,
    val contactAgoSec: Long?,
    val freeMb: Long,
    val cacheMb: Long,
    val lastSyncAtMs: Long,
    val nowMs: Long,
    val missingFiles: Int,
    val missingMb: Long,
    /** Receiver de boot habilitado e permissão concedida. */
    val bootOk: Boolean,
    /** Permissão de sobrepor outros apps. */
    val overlayOk: Boolean,
    /** Permissão para instalar apps, usada na atualização do Player. */
    val installOk: Boolean,
)
