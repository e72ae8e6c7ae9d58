/*
 * Turns a DiagnosticsInput snapshot into a DiagnosticsReport without reading device state itself;
 * only the default time zone comes from the system. The report has a header with version, device,
 * RAM, server and generation time, plus an ordered list of DiagnosticLine rows. Each row carries a
 * Portuguese value and an ok flag. CONTACT_STALE_SEC and LOW_SPACE_MB decide when the server and
 * space rows turn non-ok, and duration renders every elapsed time. DiagnosticsCollector supplies
 * the input.
 */
package com.zalberix.player.diagnostics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Diagnóstico técnico: transforma o estado do aparelho e do Player em um
 * relatório legível.
 *
 * Puro: recebe tudo pronto e devolve dados, sem ler o sistema. Quem coleta é o
 * [DiagnosticsCollector], que é a parte que toca em rede, armazenamento e
 * permissões reais.
 *
 * Os limites ficam todos aqui e não espalhados pela interface.
 */
object Diagnostics {

    /** Segundos sem resposta do servidor a partir dos quais a linha indica problema. */
    const val CONTACT_STALE_SEC = 120L

    /** Abaixo disso (MB livres), o diagnóstico avisa pouco espaço. */
    const val LOW_SPACE_MB = 200L

    /**
     * The zone defaults to the device zone. Passing a fixed zone makes the formatted times, and so
     * the whole report, depend only on the input.
     */
    fun build(input: DiagnosticsInput, zone: TimeZone = TimeZone.getDefault()): DiagnosticsReport {
        // One formatter serves both the header time and the last-sync time, so both use the same
        // zone. It is created per call and never shared between threads.
        val clock = SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR")).apply { timeZone = zone }
        val header = "Norvel Player ${input.version} | Android ${input.androidRelease} | " +
            "${input.model} | RAM ${input.ramMb} MB\n" +
            "Servidor: ${input.serverUrl}\n" +
            "Gerado em ${clock.format(Date(input.nowMs))}"

        // Rows are always added in this fixed order, eight in total: internet, server, space, last
        // sync, downloads, then the three permissions.
        val lines = buildList {
            add(
                DiagnosticLine(
                    label = "Internet",
                    value = if (input.internet) "conectada"
                    else "SEM CONEXÃO (confira o Wi-Fi ou o cabo)",
                    ok = input.internet,
                ),
            )

            // A null value means no contact yet. The limit is inclusive, so 120 s is still ok and
            // 121 s is not. For example, ago=150 gives "SEM RESPOSTA há 2 min".
            add(
                input.contactAgoSec.let { ago ->
                    when {
                        ago == null -> DiagnosticLine(
                            label = "Servidor",
                            value = "NÃO RESPONDEU desde que o Player abriu",
                            ok = false,
                        )
                        ago <= CONTACT_STALE_SEC -> DiagnosticLine(
                            label = "Servidor",
                            value = "respondeu há ${duration(ago)}",
                            ok = true,
                        )
                        else -> DiagnosticLine(
                            label = "Servidor",
                            value = "SEM RESPOSTA há ${duration(ago)}",
                            ok = false,
                        )
                    }
                },
            )

            // The comparison is strict, so exactly 200 MB free is still ok. The cached-content
            // size is shown for information only and never changes the flag.
            val lowSpace = input.freeMb < LOW_SPACE_MB
            add(
                DiagnosticLine(
                    label = "Espaço livre",
                    value = "${input.freeMb} MB (conteúdo guardado: ${input.cacheMb} MB)" +
                        if (lowSpace) " POUCO ESPAÇO" else "",
                    ok = !lowSpace,
                ),
            )

            // Zero or negative counts as never synced. This row is always ok. Elapsed milliseconds
            // are turned into seconds by integer division before formatting.
            add(
                DiagnosticLine(
                    label = "Última sincronização",
                    value = if (input.lastSyncAtMs <= 0L) {
                        "nenhuma desde que o Player abriu"
                    } else {
                        "${clock.format(Date(input.lastSyncAtMs))} " +
                            "(há ${duration((input.nowMs - input.lastSyncAtMs) / 1000)})"
                    },
                    ok = true,
                ),
            )

            // Any nonzero count of missing files marks the row non-ok, whatever the MB total.
            add(
                if (input.missingFiles == 0) {
                    DiagnosticLine(
                        label = "A baixar",
                        value = "nada: tudo está no aparelho",
                        ok = true,
                    )
                } else {
                    DiagnosticLine(
                        label = "A baixar",
                        value = "FALTAM ${input.missingFiles} arquivo(s), ${input.missingMb} MB",
                        ok = false,
                    )
                },
            )

            // The consequence text appears only when the permission is not granted.
            add(permission("Iniciar junto com a TV", input.bootOk, consequence = "o Player não volta sozinho depois de a TV ser religada"))
            add(permission("Sobrepor outros apps", input.overlayOk, consequence = "o Player pode não voltar à tela sozinho; ative em Configurações > Apps > Norvel"))
            add(permission("Instalar apps (atualização)", input.installOk, consequence = "o Player não consegue se atualizar; ative em Configurações > Apps > Norvel > Instalar apps desconhecidos"))
        }

        return DiagnosticsReport(header = header, lines = lines)
    }

    private fun permission(label: String, granted: Boolean, consequence: String) =
        DiagnosticLine(
            label = label,
            value = if (granted) "permitido" else "FALTA: $consequence",
            ok = granted,
        )

    /** Duração legível em português. */
    fun duration(seconds: Long): String {
        // Below 90 s the value is shown in seconds. Negative values also land here and are clamped
        // to 0, for example a last sync time later than now.
        if (seconds < 90L) return "${seconds.coerceAtLeast(0)} s"
        // Minutes are truncated: 90 gives "1 min" and 3599 gives "59 min".
        if (seconds < 3600L) return "${seconds / 60} min"
        // For example, 5400 gives "1 h 30 min".
        if (seconds < 86_400L) return "${seconds / 3600} h ${(seconds % 3600) / 60} min"
        // Days are truncated: 172799 gives "1 dia(s)".
        return "${seconds / 86_400} dia(s)"
    }
}
