package com.zalberix.player.diagnostics

/**
 * Relatório local de checagens (diagnóstico). `issues` conta quantas linhas NÃO estão OK e
 * `text()` monta o relatório em texto: o cabeçalho seguido de uma linha por checagem.
 */
class DiagnosticsReport(val header: String, val lines: List<DiagnosticLine>) {
    val issues: Int get() = lines.count { !it.ok }
    /**
     * Each check renders as "OK label: value" or "!! label: value"; no lines yields just the
     * header and a newline.
     */
    fun text(): String = "$header\n" + lines.joinToString("\n") { (if (it.ok) "OK" else "!!") + " ${it.label}: ${it.value}" }
}
