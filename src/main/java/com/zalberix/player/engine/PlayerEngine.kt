package com.zalberix.player.engine

import com.zalberix.player.data.ApiException
import com.zalberix.player.data.Desired
import com.zalberix.player.data.Hardware
import com.zalberix.player.data.PlayerApi
import com.zalberix.player.data.PlayerConfig
import com.zalberix.player.data.ScreenAlert
import com.zalberix.player.data.UnauthorizedException
import com.zalberix.player.errors.ErrorMessages
import com.zalberix.player.plan.OfflinePlanner
import com.zalberix.player.proof.PlayLog
import com.zalberix.player.sync.ConfigStore
import com.zalberix.player.sync.ConfigSync
import com.zalberix.player.telemetry.Level
import com.zalberix.player.telemetry.Telemetry
import com.zalberix.player.time.TrustedClock
import com.zalberix.player.widget.WidgetRefresher

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Ciclo de vida do player numa máquina de estados avaliada de alto nível (o código aqui não vê
 * View nem Activity). Resumo do ciclo:
 *
 *  - aviso em tela cheia e relógio confiável descem de [Desired] a cada heartbeat;
 *  - o conteúdo é sincronizado em background quando o servidor avisa mudança;
 *  - sem rede: o [OfflinePlanner] aplica a agenda guardada ao cache ("Agenda offline:" sai só
 *    quando o PLANO muda — campanha/playlist — e não a cada cruzamento de hora);
 *  - telemetria encerra o ciclo (ack só do snapshot entregue) e provas de exibição sobem em
 *    ordem, com cursor confirmado pelo servidor;
 *  - falhas de autenticação zeram a sincronização e voltam ao registro.
 *
 * Depois de um sync bem-sucedido os dados dos widgets são atualizados (limite duro de dez
 * segundos) antes de o conteúdo novo ser publicado.
 */
class PlayerEngine(
    private val api: PlayerApi,
    private val sync: ConfigSync,
    private val store: ConfigStore,
    private val token: () -> String,
    private val playerVersion: String,
    private val timing: Timing = Timing(),
    private val onError: (String) -> Unit = {},
    private val onUpdateCheckRequested: (Long) -> Unit = {},
    private val onDiagnosticRequested: (Long) -> Unit = {},
    /** Snapshot do hardware enviado no heartbeat para o inventário. */
    private val hardware: () -> Hardware? = { null },
    private val telemetry: Telemetry = Telemetry.shared,
    private val plays: PlayLog? = null,
    private val wallClock: () -> Long = { System.currentTimeMillis() },
    /** Relógio confiável, acertado pelo horário do servidor a cada contato. */
    private val clock: TrustedClock = TrustedClock(),
    /** Dados dos grupos de widgets. */
    private val widgets: WidgetRefresher? = null,
) {
    private val mutableState = MutableStateFlow<EngineState>(EngineState.Starting)
    /** Emite só transições. */
    val state: StateFlow<EngineState> = mutableState

    private val mutableAlert = MutableStateFlow<ScreenAlert?>(null)
    /** Aviso em tela cheia ativo, ou `null`. Emite só transições. */
    val alert: StateFlow<ScreenAlert?> = mutableAlert

    // Lidos pela thread de UI para o diagnóstico persistente; o único escritor é a corrotina do
    // engine.
    @Volatile
    private var lastContactAt = 0L

    // This is set by the first successful heartbeat. Until then secondsSinceContact returns null.
    @Volatile
    private var everContacted = false

    /** Momento (uptime) em que o aviso atual deve sumir sozinho, ou 0 se não há aviso. */
    @Volatile
    private var alertEndsAt = 0L

    /** Milissegundos até o aviso atual sumir; 0 quando não há aviso. */
    fun alertRemainingMs(): Long = if (alertEndsAt == 0L) 0
    else (alertEndsAt - clock.uptime()).coerceAtLeast(0)

    /** Segundos desde o último heartbeat bem-sucedido, ou `null` enquanto nunca houve um. */
    fun secondsSinceContact(): Long? =
        if (everContacted) (clock.uptime() - lastContactAt).coerceAtLeast(0) / 1000 else null

    private var offline = false
    private var lastPlanKey: Pair<Long?, Long?>? = null

    /** Verdadeiro enquanto a tela mostra o recorte da agenda guardada em vez do conteúdo sincronizado. */
    internal var showsLocalPlan = false

    private var widgetsDirty = true
    private var lastWidgetRefresh = 0L

    suspend fun run() = coroutineScope {
        // O prazo até o modo offline conta a partir do arranque.
        lastContactAt = clock.uptime()
        // Arranque offline: exibe imediatamente o último conteúdo confiável, recortado no ar agora.
        store.load()?.let { stored ->
            val planned = OfflinePlanner.configAt(stored, clock.now())
            // When the startup screen shows a planned slice, the first heartbeat without a new
            // sync republishes the full cached config.
            showsLocalPlan = planned != null
            publish(planned ?: stored)
        }
        val watcher = launch { watchOffline() }
        try {
            loop()
        } finally {
            // loop only leaves by exception or cancellation, and the watcher is stopped in either
            // case.
            watcher.cancel()
        }
    }

    /**
     * Monitora o tempo desde o último contato com o servidor; sem contato, a tela segue a
     * agenda guardada.
     */
    private suspend fun watchOffline() {
        while (true) {
            delay(timing.offlineCheckMs)
            // Elapsed time is measured on uptime. Because lastContactAt is set at startup, offline
            // mode also starts offlineAfterMs after boot if the server was never reached.
            if (clock.uptime() - lastContactAt >= timing.offlineAfterMs) {
                // With no stored config there is nothing to plan, so the offline flag and message
                // stay untouched until one exists.
                val stored = store.load() ?: continue
                if (!offline) {
                    offline = true
                    telemetry.event(
                        Level.INFO,
                        if (stored.plan?.untilMs != null) "Sem contato com o servidor: a TV segue a agenda guardada."
                        else "Sem contato com o servidor: a TV continua exibindo o conteúdo guardado.",
                    )
                }
                // When the planner has no slice for now, the screen keeps whatever is already
                // published.
                val planned = OfflinePlanner.configAt(stored, clock.now()) ?: continue
                val key = planned.campaignId to planned.playlistId
                // A mensagem conta a transição da AGENDA OFFLINE (campanha/playlist no ar):
                // viradas de hora dentro do mesmo plano ficam mudas.
                if (key != lastPlanKey) {
                    lastPlanKey = key
                    val onAir = planned.campaignName?.let { "a campanha \"$it\"" } ?: "a playlist da TV"
                    telemetry.event(Level.INFO, "Agenda offline: no ar $onAir.")
                }
                if (!showsLocalPlan) showsLocalPlan = true
                // This publishes on every check, so hour changes within the same plan still reach
                // the screen even though no message is logged.
                publish(planned)
            }
        }
    }

    private suspend fun loop() {
        while (true) {
            try {
                runSession()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the catch-all below doesn't turn a shutdown into a
                // retry.
                throw e
            } catch (e: UnauthorizedException) {
                onError(ErrorMessages.describe(e))
                sync.reset()
                // Resetting to Starting lets a following IOException show ConnectionError instead
                // of keeping stale screen state.
                mutableState.value = EngineState.Starting
                delay(UNAUTHORIZED_RETRY_MS)
            } catch (e: IOException) {
                onError(ErrorMessages.describe("Servidor", e))
                // ConnectionError replaces only Starting, so a network drop while content is
                // playing leaves that content on screen.
                if (mutableState.value == EngineState.Starting) mutableState.value = EngineState.ConnectionError
                delay(timing.retryMs)
            } catch (e: Exception) {
                onError(ErrorMessages.describe("Servidor", e))
                delay(timing.retryMs)
            }
        }
    }

    /**
     * Registra o aparelho, espera a ativação se preciso e entra no laço de heartbeat devolvendo
     * aqui as falhas de rede/registro. Retornar ao [loop] reinicia o registro de forma limpa após
     * um 401.
     */
    private suspend fun runSession() {
        var reg = api.register(token(), playerVersion)
        while (true) {
            when {
                reg.isActive -> break
                reg.isPending -> {
                    // Sync state is cleared while pending or disabled, so a device that becomes
                    // active again starts from a fresh sync.
                    sync.reset()
                    mutableState.value = EngineState.WaitingActivation(reg.activationCode.orEmpty(), reg.pairingUrl)
                    delay(timing.activationPollMs)
                    reg = api.status(token())
                }
                else -> {
                    // Inclui status que o app ainda não entende: espera no modo desativado.
                    sync.reset()
                    mutableState.value = EngineState.Disabled
                    delay(timing.disabledPollMs)
                    reg = api.register(token(), playerVersion)
                }
            }
        }
        // Child jobs run in this scope. An UnauthorizedException rethrown by a child cancels the
        // heartbeat loop and reaches loop, which re-registers.
        coroutineScope {
            // Sync pesado roda numa corrotina filha para o heartbeat não esperar o download.
            var contentSync: Job? = null
            // Atualização dos dados dos widgets, também numa corrotina filha.
            var widgetRefresh: Job? = null
            while (isActive) {
                // Captura uma vez por ciclo: o mesmo snapshot vai ao servidor e é confirmado depois.
                val report = telemetry.snapshot()
                val config = store.load()
                val desired = try {
                    api.heartbeat(
                        token(), playerVersion,
                        config?.configVersion ?: 0,
                        report, config?.plan?.untilMs ?: 0, hardware(),
                    )
                } catch (e: ApiException) {
                    // 400: o servidor recusou o relatório; confirma-o para não reenviá-lo sempre.
                    if (e.code == 400 && !report.isEmpty) telemetry.acknowledge(report)
                    throw e
                }
                // The snapshot is acknowledged only after the heartbeat that carried it succeeded.
                // On failure it is sent again next cycle.
                telemetry.acknowledge(report)
                noteContact(desired.serverTimeMs)
                // A token of 0 or below means nothing was requested.
                if (desired.updateCheckToken > 0) onUpdateCheckRequested(desired.updateCheckToken)
                if (desired.diagnosticToken > 0) onDiagnosticRequested(desired.diagnosticToken)
                applyAlert(desired)
                uploadPlays()

                // Sincronização nova só quando a anterior já terminou: o laço do heartbeat nunca
                // bloqueia em download.
                val syncing = contentSync?.isActive == true
                if (!syncing) {
                    if (sync.needsSync(desired)) contentSync = launch {
                        try {
                            val config = sync.sync(token())
                            // Dados de widget primeiro, conteúdo novo no ar depois.
                            prefetchWidgets(config)
                            publish(config)
                            // This is cleared only after the synced content is published, so the
                            // watcher's local plan stays on screen until then.
                            showsLocalPlan = false
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: UnauthorizedException) {
                            // O laço externo zera a sessão e reregistra.
                            throw e
                        } catch (e: Exception) {
                            // O conteúdo anterior segue no ar e a falha vai para o diagnóstico.
                            onError(ErrorMessages.describe("Falha ao atualizar o conteúdo (continuo exibindo o anterior)", e))
                        }
                    } else if (showsLocalPlan) {
                        // Contato de volta sem conteúdo novo: publica de novo o conteúdo em cache.
                        store.load()?.let(::publish)
                        // This runs only once per return from the local plan, because the flag is
                        // cleared here.
                        showsLocalPlan = false
                    }
                }
                // Dados dos widgets: dirty (recém-sincronizado) ou vencido; nunca dois ao mesmo tempo.
                val refresher = widgets
                // A refresh needs a refresher, no refresh already running, no content sync
                // running, and either dirty data or data older than widgetRefreshMs.
                val widgetSnapshot =
                    if (refresher != null && widgetRefresh?.isActive != true &&
                        contentSync?.isActive != true &&
                        (widgetsDirty || clock.uptime() - lastWidgetRefresh >= timing.widgetRefreshMs)
                    ) store.load() else null
                if (refresher != null && widgetSnapshot != null) {
                    // Marking the data fresh before launching keeps the next cycles from starting
                    // a second refresh.
                    widgetsDirty = false
                    lastWidgetRefresh = clock.uptime()
                    widgetRefresh = launch {
                        try {
                            refresher.refresh(token(), widgetSnapshot)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: UnauthorizedException) {
                            throw e
                        } catch (e: Exception) {
                            // Melhor esforço: os dados guardados (ou nenhum) seguem no ar.
                        }
                    }
                }
                delay(timing.heartbeatMs)
            }
        }
    }

    /**
     * Envia as provas de exibição em ordem (lotes de 200) até esgotar a fila ou um envio
     * falhar. Um lote recusado com 400 é descartado; outras falhas deixam a fila intacta para o
     * próximo ciclo. Só o cancelamento propaga.
     */
    private suspend fun uploadPlays() {
        val log = plays ?: return
        try {
            // At most 10 batches of 200 are sent, so no more than 2,000 records go out per
            // heartbeat. Anything left waits for the next cycle.
            repeat(MAX_PLAY_BATCHES_PER_CYCLE) {
                val batch = log.pending(PlayLog.BATCH)
                // This return exits uploadPlays itself, not just this repeat iteration. An empty
                // queue ends the upload for this cycle.
                if (batch.isEmpty()) return
                try {
                    // The server's cursor is clamped to the last seq of this batch, so only
                    // records that were actually sent get acknowledged. For example, for a batch
                    // of seqs 401..600, a reply of 650 acknowledges up to 600.
                    log.acknowledge(api.sendPlays(token(), wallClock(), batch).coerceAtMost(batch.last().seq))
                } catch (e: ApiException) {
                    if (e.code == 400) {
                        // Lote recusado: descarta-o para não travar a fila e avisa no diagnóstico.
                        log.acknowledge(batch.last().seq)
                        telemetry.event(
                            Level.WARN,
                            "O servidor recusou ${batch.size} registro(s) de exibição (descartados): ${e.message}",
                        )
                    } else {
                        // Demais erros: a fila fica intacta para o próximo ciclo.
                        return
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best effort: a fila espera pela próxima sessão que bater no servidor.
        }
    }

    /**
     * Atualiza os dados dos widgets para [config] com limite duro de [WIDGET_PREFETCH_MS];
     * falhas que não sejam de autenticação são ignoradas.
     */
    internal suspend fun prefetchWidgets(config: PlayerConfig) {
        val refresher = widgets ?: return
        // A prefetch counts as the refresh, so the heartbeat loop doesn't repeat it right after a
        // sync.
        widgetsDirty = false
        lastWidgetRefresh = clock.uptime()
        try {
            // When the time limit runs out, this returns null instead of throwing, so the caller
            // goes on to publish.
            withTimeoutOrNull(WIDGET_PREFETCH_MS) { refresher.refresh(token(), config) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: UnauthorizedException) {
            throw e
        } catch (e: Exception) {
            // dados de widget são melhor esforço: o ciclo segue e tenta de novo no próximo sync
        }
    }

    private fun applyAlert(desired: Desired) {
        val incoming = desired.alert
        if (incoming == null) {
            // The exit event is logged only if an alert was actually on screen.
            if (mutableAlert.value != null) telemetry.event(Level.INFO, "O aviso em tela cheia saiu do ar.")
            mutableAlert.value = null
            alertEndsAt = 0
            return
        }
        // The end time is recomputed from the server's value on every heartbeat. A value of 0 or
        // below still gives 1 s, and 30 s gives uptime + 30,000 ms.
        alertEndsAt = clock.uptime() + desired.alertRemainingSeconds.coerceAtLeast(1) * 1000
        // The telemetry event is logged only when the alert itself changes, not on every heartbeat
        // that repeats it.
        if (mutableAlert.value != incoming) {
            telemetry.event(Level.INFO, "Aviso em tela cheia no ar: ${incoming.message.take(80)}")
            mutableAlert.value = incoming
        }
    }

    private fun noteContact(serverTimeMs: Long) {
        everContacted = true
        // Acerta o relógio confiável pelo horário do servidor.
        clock.sync(serverTimeMs)
        if (offline) {
            offline = false
            // Clearing the key makes the next offline period log its plan again, even if it is the
            // same plan.
            lastPlanKey = null
            telemetry.event(Level.INFO, "Contato com o servidor restabelecido.")
        }
        lastContactAt = clock.uptime()
    }

    private fun publish(config: PlayerConfig) {
        mutableState.value = if (config.hasContent()) EngineState.Playing(config.forScreen()) else EngineState.NoContent
    }

    companion object {
        private const val UNAUTHORIZED_RETRY_MS = 2_000L
        /** Máximo de lotes de provas de exibição enviados por heartbeat. */
        private const val MAX_PLAY_BATCHES_PER_CYCLE = 10
        /** Teto duro da atualização dos dados de widgets depois de um sync. */
        private const val WIDGET_PREFETCH_MS = 10_000L
    }
}
