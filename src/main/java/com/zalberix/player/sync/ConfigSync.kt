package com.zalberix.player.sync

import com.zalberix.player.cache.MediaCache
import com.zalberix.player.data.ConfigItem
import com.zalberix.player.data.Desired
import com.zalberix.player.data.MediaDownloader
import com.zalberix.player.data.PlayerApi
import com.zalberix.player.data.PlayerConfig
import com.zalberix.player.data.UnauthorizedException
import com.zalberix.player.time.TrustedClock

import java.util.concurrent.CancellationException

private const val MB = 1024L * 1024L

/**
 * Orquestra o sync: compara a versão do player com a desejada, baixa a playlist,
 * armazena as mídias em cache e persiste o config bruto para uso offline.
 */
class ConfigSync(
    private val api: PlayerApi,
    private val downloader: MediaDownloader,
    private val cache: MediaCache,
    private val store: ConfigStore,
    /** Espaço livre atual (bytes). */
    private val freeBytes: () -> Long = { Long.MAX_VALUE },
    /** Margem de segurança (bytes) que não entra na conta. */
    private val reserveBytes: Long = 50 * MB,
    /** Relógio confiável usado para marcar syncs e retentativas. */
    private val clock: TrustedClock = TrustedClock(),
    /** Aviso de operação (ex.: falta de espaço que deixará conteúdo futuro fora da agenda offline). */
    private val onNotice: (String) -> Unit = {},
) {

    /** Momento do último sync bem-sucedido (relógio confiável). */
    private var lastSyncAt: Long = 0

    /** Quando tentar de novo se a pré-carga da janela futura teve falha de download. 0 = sem retentativa. */
    private var prefetchRetryAt: Long = 0

    /** Momento do último sync bem-sucedido. */
    val lastSyncAtMs: Long
        get() = lastSyncAt

    /**
     * Decide se vale baixar o config agora: não há config salvo, as heads (`desired`) mudaram
     * (playlist, versão do config, campanha ou versão do plano), a retentativa da pré-carga venceu,
     * ou o plano está a menos de [PLAN_REFRESH_BELOW_MS] do fim da vigência e o último sync foi há
     * mais de [PLAN_REFRESH_EVERY_MS].
     */
    fun needsSync(desired: Desired): Boolean {
        val saved = store.load() ?: return true
        if (saved.playlistId != desired.playlistId ||
            saved.configVersion != desired.configVersion ||
            saved.campaignId != desired.campaignId
        ) return true
        val plan = saved.plan
        // A saved config without a plan counts as plan version 0.
        if ((plan?.version ?: 0L) != desired.planVersion) return true
        val now = clock.now()
        val retryAt = prefetchRetryAt
        if (retryAt != 0L && now >= retryAt) return true
        // Example: the plan ends in 4 days (under 5) and the last sync was 2 h ago (over 1 h), so
        // this is true. An already expired plan also counts as ending soon.
        return plan != null && plan.untilMs - now < PLAN_REFRESH_BELOW_MS && now - lastSyncAt > PLAN_REFRESH_EVERY_MS
    }

    /** Baixa o config + todas as mídias da playlist vigente, faz cache e persiste. Retorna o novo config. */
    suspend fun sync(token: String): PlayerConfig {
        val snapshot = api.config(token)
        // prefetchPlan sets a new retry only when a download fails, so a pass with no failures
        // leaves no retry pending.
        prefetchRetryAt = 0 // descarta retentativa pendente
        val selection = snapshot.config.allItems()
        requireRoomFor(selection)
        // Só baixa mídia que ainda não está em cache.
        selection.forEach { item ->
            if (item.hasFile && !cache.isCached(item)) {
                downloader.download(token, item.url) { input -> cache.store(item, input) }
            }
        }
        // If any download above throws, this line is never reached, so the previous config stays
        // saved and needsSync keeps returning true.
        store.save(snapshot.raw) // mídia primeiro, config por último
        // Runs only once the new config is saved, so a sync that fails partway never shrinks the
        // cache.
        cache.retainOnly(snapshot.config.retainable())
        prefetchPlan(token, snapshot.config)
        lastSyncAt = clock.now()
        return snapshot.config
    }

    /**
     * Pré-carrega a JANELA FUTURA: mídias do plano que não estão no config vigente nem em cache.
     * Item que não cabe na margem livre é pulado; falha de download agenda nova tentativa em
     * [PREFETCH_RETRY_MS]. Cancelamento e [UnauthorizedException] propagam.
     */
    private suspend fun prefetchPlan(token: String, config: PlayerConfig) {
        val plan = config.plan ?: return
        // Items of the current config were already handled by sync(), so only the future window is
        // fetched here.
        val current = config.allItems().map { it.mediaId }.toSet()
        val pending = plan.allItems()
            .filter { it.mediaId !in current && it.hasFile && !cache.isCached(it) }
        if (pending.isEmpty()) return
        var skipped = 0
        var failed = 0
        for (item in pending) {
            // A negative size counts as 0, so the item is skipped only when free space is below
            // the reserve. Example: with 300 MB free and a 50 MB reserve, items up to 250 MB are
            // fetched.
            if (freeBytes() - reserveBytes < item.fileSize.coerceAtLeast(0)) {
                skipped++
                continue
            }
            try {
                downloader.download(token, item.url) { input -> cache.store(item, input) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: UnauthorizedException) {
                throw e
            } catch (e: Exception) {
                failed++
            }
        }
        if (skipped > 0) {
            onNotice("Sem espaço para guardar toda a agenda offline: $skipped mídia(s) de campanhas futuras " +
                "ficaram de fora. Libere espaço na TV ou use arquivos menores.")
        }
        if (failed > 0) {
            onNotice("Não foi possível guardar $failed mídia(s) da agenda offline; tentarei de novo em " +
                "alguns minutos.")
            // Only failures schedule this retry. Items skipped for lack of space are not retried
            // by it.
            prefetchRetryAt = clock.now() + PREFETCH_RETRY_MS
        }
    }

    /**
     * Garante antes da PRIMEIRA escrita que a parte faltante da seleção cabe com a margem. Se não couber,
     * libera do cache o que não pertence à seleção nova nem ao config salvo e confere de novo.
     */
    private fun requireRoomFor(items: List<ConfigItem>) {
        val missingBytes = items
            .filter { it.hasFile && !cache.isCached(it) }
            .sumOf { it.fileSize.coerceAtLeast(0) }
        if (missingBytes <= 0L || freeBytes() - reserveBytes >= missingBytes) return
        // Keeps the saved config's media too, so offline playback still works if this sync fails
        // later.
        cache.retainOnly(items + (store.load()?.allItems() ?: emptyList()))
        val after = freeBytes() - reserveBytes
        if (after < missingBytes) throw InsufficientSpaceException(missingBytes, after.coerceAtLeast(0))
    }

    /** Apaga TUDO o que era deste player (config salvo + cache inteiro) e a retentativa pendente. */
    fun reset() {
        store.clear()
        cache.retainOnly(emptyList())
        prefetchRetryAt = 0
    }

    private companion object {
        const val DAY_MS = 24 * 3_600_000L

        /** Plano com vigência terminando em menos que isto pede refresh. */
        const val PLAN_REFRESH_BELOW_MS = 5 * DAY_MS

        /** Intervalo mínimo entre refreshes motivados só pela vigência do plano. */
        const val PLAN_REFRESH_EVERY_MS = 60 * 60_000L

        /** Atraso da retentativa da pré-carga da janela futura. */
        const val PREFETCH_RETRY_MS = 5 * 60_000L
    }
}
