package com.zalberix.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer

import com.zalberix.player.cache.MediaCache
import com.zalberix.player.data.ConfigItem
import com.zalberix.player.errors.ErrorMessages
import com.zalberix.player.memory.MemoryProfile
import com.zalberix.player.proof.PlayContext
import com.zalberix.player.proof.PlayInfo
import com.zalberix.player.proof.PlayRecorder
import com.zalberix.player.telemetry.Telemetry
import com.zalberix.player.widget.LiveWidgetFeed
import com.zalberix.player.widget.WidgetHost

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Toca os [ConfigItem] de UMA zona dentro das [views] dadas, em loop:
 *
 *  - IMAGEM → decodificada com [BitmapFactory] no tamanho da zona (limitado pelo
 *    [MemoryProfile]) fora da thread principal, em [Dispatchers.IO], e exibida na
 *    [android.widget.ImageView] da zona.
 *  - VÍDEO → um [ExoPlayer] criado sob demanda e reaproveitado entre os itens; com
 *    um único item na lista o vídeo toca em repetição.
 *  - WEB → um [WebView] desta zona, com prazo para carregar.
 *  - WIDGET → HTML desenhado pelo [WidgetHost] injetado num [WebView]; com o
 *    [LiveWidgetFeed] ele é atualizado enquanto está no ar.
 *  - Mídia que falha passa para o próximo item e é informada pelo `onError`; se
 *    todas as mídias da zona falharem seguidas, a loop faz uma pausa antes de dar
 *    a volta de novo.
 *  - Cada exibição termina num `report` ao [PlayRecorder], marcada como completa
 *    ou não.
 *
 * A classe não conhece a Activity: recebe o [scope] do ciclo de vida e devolve os
 * erros por callback.
 */
class ZonePlayer(
        private val scope: LifecycleCoroutineScope,
        private val cache: MediaCache,
        private val views: ZoneViews,
        internal val telemetry: Telemetry,
        private val reportsCurrentMedia: Boolean = true,
        private val muted: Boolean = false,
        // Identifica a zona na mensagem de erro quando há mais de uma no layout.
        // Nulo, a mensagem sai sem prefixo.
        private val label: String? = null,
        // Recebe as mensagens de erro destinadas ao operador.
        internal val onError: (String) -> Unit = {},
        private val profile: MemoryProfile = MemoryProfile.NORMAL,
        private val allowVideo: Boolean = true,
        // Registra cada exibição para o comprovante (padrão: não grava nada).
        private val recorder: PlayRecorder = PlayRecorder.NONE,
        // Nome da zona no comprovante.
        private val zoneName: String = "Principal",
        // Desenha os itens do tipo widget. Sem ele um widget vira falha de item e
        // a loop passa adiante.
        private val widgets: WidgetHost? = null,
        // Re-busca o HTML dos widgets ao vivo enquanto estão no ar. Nulo, o widget
        // não se atualiza.
        private val live: LiveWidgetFeed? = null
) {
    private var job: Job? = null
    private var player: ExoPlayer? = null
    private var shownImage: File? = null
    @Volatile private var shownItem: ConfigItem? = null
    @Volatile private var silenced = false
    private var warnedSkippedVideo = false
    // Contexto anexado ao comprovante de cada item.
    private var context = PlayContext.NONE

    /**
     * Começa a tocar a [items] numa loop até [stop] ser chamado.
     * Itens sem mídia em cache (ou vídeos, quando a zona não aceita vídeo) são
     * pulados.
     * [context] identifica, nos comprovantes desta rodada, o player, a campanha e
     * a playlist que estão no ar.
     */
    fun start(items: List<ConfigItem>, context: PlayContext = PlayContext.NONE) {
        // Stopping first guarantees a zone has only one loop: the previous job is cancelled and
        // the views are cleared before the new context is set.
        stop()
        this.context = context
        // Uncaught errors from the loop reach the operator through onError; coroutine cancellation
        // from stop() does not invoke this handler.
        job =
                scope.launch(
                        CoroutineExceptionHandler { _, error ->
                            onError(prefixed(ErrorMessages.describe(error)))
                        }
                ) { loop(items) }
    }

    /** Para a loop e desliga a reprodução; o player continua alocado para reuso. */
    fun stop() {
        job?.cancel()
        job = null
        player?.stop()
        // Clearing it makes the next showImage decode and set the file again, even if it is the
        // same one.
        shownImage = null
        if (reportsCurrentMedia) telemetry.mediaShown(null)
        views.hideAll()
        views.releaseWeb()
    }

    /** Para a loop e libera o player de vídeo. */
    fun release() {
        stop()
        player?.release()
        player = null
    }

    /**
     * Liga/desliga o SOM da zona na hora sem mexer na loop. Respeita o mudo fixo
     * da zona.
     */
    fun silence(on: Boolean) {
        silenced = on
        // The fixed mute always wins: with muted true the volume stays 0 whatever on is.
        player?.volume = if (muted || on) 0f else 1f
    }

    /** Prefixa a mensagem com o nome da zona quando ela tem [label]. */
    internal fun prefixed(message: String): String =
            if (label == null) message else "Zona \"$label\": $message"

    /**
     * Devolve a memória que a mídia [current] não usa: o [ExoPlayer] é liberado
     * quando ela não é vídeo e o [WebView] quando ela não usa WebView.
     */
    fun trim(current: ConfigItem? = shownItem) {
        // A null item counts as neither video nor WebView, so both the player and the WebView are
        // released.
        if (current?.isVideo != true) {
            player?.release()
            player = null
        }
        if (current?.usesWebView != true) views.releaseWeb()
    }

    /**
     * Motivo legível da ÚLTIMA falha de exibição — lido pela loop na mensagem de
     * erro e limpo a cada item novo.
     */
    internal var lastFailure: String? = null

    private suspend fun loop(items: List<ConfigItem>) {
        val playable =
                items.filter { cache.isCached(it) && (allowVideo || !it.isVideo) }
        if (!allowVideo && !warnedSkippedVideo && items.any { it.isVideo }) {
            // Warns once per instance, not once per start.
            warnedSkippedVideo = true
            onError(
                    prefixed(
                            "Vídeos ignorados nesta zona: o aparelho tem pouca " +
                                    "memória e só toca um vídeo por vez (na zona " +
                                    "principal)."
                    )
            )
        }
        // With nothing playable the job simply ends and the zone stays as stop() left it.
        if (playable.isEmpty()) return
        var index = 0
        // Itens seguidos que NÃO foram ao ar. Depois de uma passada inteira sem
        // exibir nada, a loop pausa antes de dar a volta seguinte.
        var consecutiveFailures = 0
        while (true) {
            // The index only grows; the modulo cycles through the list, so 3 items play as 0, 1,
            // 2, 0, 1, ...
            val item = playable[index % playable.size]
            shownItem = item
            lastFailure = null
            val shown =
                    try {
                        when {
                            item.isWidget -> showWidget(item, playable.size == 1)
                            item.isWeb -> showWeb(item)
                            item.isVideo -> playVideo(item, repeat = playable.size == 1)
                            else -> showImage(item)
                        }
                    } catch (error: CancellationException) {
                        // Cancellation from stop() must propagate, or the loop would count it as
                        // an item failure and keep running.
                        throw error
                    } catch (error: Exception) {
                        lastFailure = ErrorMessages.describe(error)
                        false
                    }
            if (!shown) {
                consecutiveFailures++
                onError(
                        prefixed(
                                "Não foi possível exibir \"${item.name}\"" +
                                        (lastFailure?.let { " ($it)" } ?: "") +
                                        ". Passando para o próximo item."
                        )
                )
                delay(FAILURE_PAUSE_MS)
                // With 3 items all failing, the third failure waits 1 s plus 5 s. The counter is
                // not reset after a full pass, so every further failure also gets the extra pause
                // until some item shows.
                if (consecutiveFailures >= playable.size) delay(ALL_FAILED_PAUSE_MS)
            } else {
                consecutiveFailures = 0
            }
            index++
            if (profile.releaseAfterUse)
                    // Runs after the increment, so it looks at the item about to play, not the one
                    // just shown.
                    releaseUnusedBefore(playable[index % playable.size])
        }
    }

    /**
     * Libera, antes de a mídia [next] assumir, o recurso pesado que ela não usa:
     * o [ExoPlayer] se ela não é vídeo e o [WebView] se ela não usa WebView.
     * Usado no modo [MemoryProfile.releaseAfterUse].
     */
    private fun releaseUnusedBefore(next: ConfigItem) {
        if (!next.isVideo) {
            player?.release()
            player = null
        }
        if (!next.usesWebView) views.releaseWeb()
    }

    private suspend fun showImage(item: ConfigItem): Boolean {
        val file = cache.fileFor(item)
        // Só decodifica quando a imagem muda.
        if (shownImage != file) {
            // Zone size comes from the views; before the first layout pass it is 0, hence the
            // screen fallback.
            val metrics = views.imageView.resources.displayMetrics
            // Tamanho da zona; sem layout ainda (largura 0), usa a tela inteira.
            val targetWidth = views.width.takeIf { it > 0 } ?: metrics.widthPixels
            val targetHeight = views.height.takeIf { it > 0 } ?: metrics.heightPixels
            // Teto do [MemoryProfile], quando definido.
            val maxWidth =
                    if (profile.maxImageWidth > 0) minOf(targetWidth, profile.maxImageWidth)
                    else targetWidth
            val maxHeight =
                    if (profile.maxImageHeight > 0) minOf(targetHeight, profile.maxImageHeight)
                    else targetHeight
            val bitmap =
                    withContext(Dispatchers.IO) { decodeScaled(file, maxWidth, maxHeight) }
            if (bitmap == null) {
                lastFailure = "imagem inválida, corrompida ou grande demais"
                return false
            }
            // The previous bitmap is recycled only after the new one is set, and never when it is
            // the same object.
            val previous = (views.imageView.drawable as? BitmapDrawable)?.bitmap
            views.imageView.setImageBitmap(bitmap)
            // Recicla a imagem anterior, que não está mais na tela.
            if (previous != null && previous !== bitmap && !previous.isRecycled) previous.recycle()
            shownImage = file
        }
        // Stops any video still playing under the image, sound included.
        player?.stop()
        views.showImage()
        if (reportsCurrentMedia) telemetry.mediaShown(item.mediaId)
        // Zero or negative durations become 1 second, so the image always stays up at least 1000
        // ms.
        val seconds = item.durationSeconds.coerceAtLeast(1)
        val watch = Stopwatch()
        var completed = false
        try {
            delay(seconds * 1000L)
            completed = true
        } finally {
            report(item, watch, completed)
        }
        // Reached only after the full wait; a cancelled exhibition is not counted as played.
        telemetry.played(item.mediaId, seconds.toLong())
        return true
    }

    private suspend fun playVideo(item: ConfigItem, repeat: Boolean): Boolean {
        // The player is built on first use and attached to the playerView once; after trim or
        // release it is rebuilt here.
        val exo = player ?: buildPlayer().also { player = it; views.playerView.player = it }
        // Volume is set per item because silence() may have changed while no player existed.
        exo.volume = if (muted || silenced) 0f else 1f

        // Only the first complete counts; later end or error events are ignored.
        val done = CompletableDeferred<Boolean>() // true = rodou até o fim, false = falhou

        // Exibição em andamento: abre no primeiro quadro renderizado; em repetição,
        // cada volta automática fecha uma (played + comprovante) e abre a próxima.
        var watch: Stopwatch? = null
        val listener =
                object : Player.Listener {
                    override fun onRenderedFirstFrame() {
                        // The exhibition starts at the first rendered frame; a video that never
                        // renders produces no proof.
                        if (watch == null) watch = Stopwatch()
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_ENDED) done.complete(true)
                    }

                    override fun onPositionDiscontinuity(
                            oldPosition: Player.PositionInfo,
                            newPosition: Player.PositionInfo,
                            reason: Int
                    ) {
                        // Only automatic repeat turns close an exhibition; seeks and other
                        // discontinuities are ignored.
                        if (!repeat || reason != Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                            return
                        }
                        // Seconds of the finished turn, by integer division: 12 900 ms counts as
                        // 12.
                        telemetry.played(item.mediaId, oldPosition.positionMs / 1000)
                        watch?.let { report(item, it, completed = true) }
                        watch = Stopwatch()
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        lastFailure =
                                ErrorMessages.playbackFailure(
                                        error.errorCode,
                                        error.errorCodeName
                                )
                        done.complete(false)
                    }
                }
        exo.addListener(listener)
        var ok = false
        try {
            exo.repeatMode = if (repeat) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(cache.fileFor(item))))
            exo.prepare()
            exo.playWhenReady = true
            shownImage = null
            views.showVideo()
            if (reportsCurrentMedia) telemetry.mediaShown(item.mediaId)
            val started = SystemClock.elapsedRealtime()
            // Sem repetição, um prazo de segurança (duração cadastrada + folga)
            // impede que um vídeo travado segure a loop.
            val finished =
                    if (repeat) {
                        // In REPEAT_MODE_ONE the player does not reach STATE_ENDED, so this waits
                        // until a playback error or cancellation.
                        done.await()
                    } else {
                        val result =
                                withTimeoutOrNull(
                                        (item.durationSeconds.coerceAtLeast(1) + VIDEO_GRACE_SECONDS) * 1000L
                                ) {
                                    done.await()
                                }
                        // A null result is a timeout; false keeps the reason already set by
                        // onPlayerError.
                        if (result == null) lastFailure = "o vídeo não terminou no tempo esperado"
                        if (result == true) {
                            telemetry.played(
                                    item.mediaId,
                                    (SystemClock.elapsedRealtime() - started) / 1000
                            )
                        }
                        // ok is read by the finally block; in repeat mode it stays false, so the
                        // last, open turn is reported as incomplete.
                        ok = result == true
                        result == true
                    }
            return finished
        } finally {
            // The player is reused, so the listener must go before the next item or it would
            // complete this deferred and report this item again.
            exo.removeListener(listener)
            watch?.let { report(item, it, completed = ok) }
        }
    }

    /**
     * Grava o comprovante de uma exibição: o carimbo de parede do início, o tempo
     * medido, a duração planejada do cadastro (mínimo 1 s) e se ela foi completa.
     */
    internal fun report(item: ConfigItem, watch: Stopwatch, completed: Boolean) {
        // plannedMs example: a duration of 0 is recorded as 1000 ms.
        recorder.record(
                PlayInfo(
                        deviceId = context.deviceId,
                        mediaId = item.mediaId,
                        mediaName = item.name,
                        mediaType = item.type,
                        playlistId = context.playlistId,
                        campaignId = context.campaignId,
                        campaignName = context.campaignName,
                        zoneName = zoneName,
                        startedAtMs = watch.wallMs,
                        durationMs = watch.elapsedMs(),
                        plannedMs = item.durationSeconds.coerceAtLeast(1) * 1000L,
                        completed = completed
                )
        )
    }

    /**
     * Segura o widget no ar por [totalMs]. Com o [LiveWidgetFeed] e o widget ao
     * vivo, re-busca o HTML a cada [LIVE_POLL_MS] e o aplica via
     * `Smartplay.update(dados)` na página que já está no ar. Falha na busca mantém
     * o último quadro; o cancelamento interrompe a espera na hora.
     */
    private suspend fun holdWidget(item: ConfigItem, web: WebView, totalMs: Long) {
        val feed = live
        // Without a feed, or with a non-live widget, it is a plain wait.
        if (feed == null || item.widget?.live != true) {
            delay(totalMs)
            return
        }
        val started = SystemClock.elapsedRealtime()
        while (true) {
            try {
                // A null fetch leaves the page unchanged; the fetched text goes through
                // WidgetHost.safeScript before being placed in the script.
                feed.fetch(item)?.let { web.evaluateJavascript("Smartplay.update(${WidgetHost.safeScript(it)});", null) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Falha na busca: o último quadro continua na tela.
            }
            // Fetch time counts toward the total: with 10 000 ms and 3 000 ms polls, updates run
            // near 0, 3, 6 and 9 s, and the last wait is only the remainder.
            val remaining = totalMs - (SystemClock.elapsedRealtime() - started)
            if (remaining <= 0) return
            delay(minOf(LIVE_POLL_MS, remaining))
        }
    }

    /**
     * Um item WIDGET: renderiza o HTML do [WidgetHost] num [WebView] desta zona,
     * mostra e o segura no ar (ver [holdWidget]). Devolve true quando foi ao ar e
     * false se a renderização falhou ou não abriu no prazo.
     */
    private suspend fun showWidget(item: ConfigItem, alone: Boolean = false): Boolean {
        // The exception is caught by the loop, which turns it into an item failure and moves on.
        val host = widgets ?: throw IOException("este Player não sabe desenhar widgets")
        val context = views.playerView.context
        val view = views.web(context)
        val loaded = CompletableDeferred<Boolean>()
        // The zone shares one WebView, so the client is replaced for every item.
        view.webViewClient =
                object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        loaded.complete(true)
                    }

                    override fun shouldInterceptRequest(
                            view: WebView,
                            request: WebResourceRequest
                    ): WebResourceResponse? {
                        val scheme = request.url.scheme
                        // Requisições http/https do widget recebem resposta vazia.
                        if (scheme != "http" && scheme != "https") return null
                        // Every http/https request gets an empty body, so the widget shows only
                        // what host.html and the live updates provide.
                        return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                    }

                    override fun onReceivedError(
                            view: WebView,
                            errorCode: Int,
                            description: String?,
                            failingUrl: String?
                    ) {
                        lastFailure =
                                "não foi possível desenhar o widget" +
                                        (description?.let { " ($it)" } ?: "")
                        // Reporting false before the timeout keeps this reason; the timeout path
                        // overwrites lastFailure only when ok is null.
                        loaded.complete(false)
                    }
                }
        // The previous item's view is hidden now, so the zone stays empty until the page finishes.
        views.hideAll() // a janela só aparece quando o quadro está pronto
        player?.stop()
        shownImage = null
        // loadDataWithBaseURL sem historyUrl.
        val html = host.html(item)
        view.loadDataWithBaseURL(WIDGET_BASE_URL, html, "text/html", "UTF-8", null)
        // Waits at most WEB_LOAD_TIMEOUT_MS (30 s) for onPageFinished or an error.
        val ok = withTimeoutOrNull(WEB_LOAD_TIMEOUT_MS) { loaded.await() }
        if (ok != true) {
            if (ok == null) lastFailure = "o widget demorou demais para abrir"
            // The page is stopped and blanked so it does not keep running after the item fails.
            view.stopLoading()
            view.loadUrl("about:blank")
            return false
        }
        views.showWeb()
        if (reportsCurrentMedia) telemetry.mediaShown(item.mediaId)
        val seconds = item.durationSeconds.coerceAtLeast(1)
        val watch = Stopwatch()
        var completed = false
        try {
            // Widget ao vivo sozinho na zona fica até [LIVE_ALONE_HOLD_MS];
            // nos demais casos, a duração cadastrada.
            val hold =
                    if (alone && item.widget?.live == true) LIVE_ALONE_HOLD_MS
                    else seconds * 1000L
            holdWidget(item, view, hold)
            completed = true
        } finally {
            report(item, watch, completed)
        }
        telemetry.played(item.mediaId, seconds.toLong())
        return true
    }

    /** Um item web: a página desta zona fica no ar pela duração cadastrada. */
    private suspend fun showWeb(item: ConfigItem): Boolean {
        val context = views.playerView.context
        val view = views.web(context)
        val loaded = CompletableDeferred<Boolean>()
        view.webViewClient =
                object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        // Tira o foco da página e esconde o anel de foco da WebView.
                        view.clearFocus()
                        view.evaluateJavascript(HIDE_FOCUS_RING, null)
                        loaded.complete(true)
                    }

                    override fun onReceivedError(
                            view: WebView,
                            errorCode: Int,
                            description: String?,
                            failingUrl: String?
                    ) {
                        // Guarda o motivo antes do complete: a loop o lê ao retomar.
                        lastFailure =
                                "não foi possível abrir a página" +
                                        (description?.let { " ($it)" } ?: "")
                        loaded.complete(false)
                    }

                    override fun onReceivedHttpError(
                            view: WebView,
                            request: WebResourceRequest,
                            errorResponse: WebResourceResponse
                    ) {
                        // Resposta 4xx/5xx da página principal conta como falha.
                        if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                            lastFailure = "a página respondeu com erro ${errorResponse.statusCode}"
                            loaded.complete(false)
                        }
                    }

                }
        views.hideAll() // a janela só aparece quando a página termina de carregar
        player?.stop()
        shownImage = null
        view.loadUrl(item.url)
        // Same 30 s deadline as widgets.
        val ok = withTimeoutOrNull(WEB_LOAD_TIMEOUT_MS) { loaded.await() }
        if (ok != true) {
            if (ok == null) lastFailure = "a página demorou demais para abrir"
            // Não deixar a página (áudio, JS) continuar rodando.
            view.stopLoading()
            view.loadUrl("about:blank")
            return false
        }
        views.showWeb()
        if (reportsCurrentMedia) telemetry.mediaShown(item.mediaId)
        val seconds = item.durationSeconds.coerceAtLeast(1)
        val watch = Stopwatch()
        var completed = false
        try {
            delay(seconds * 1000L)
            completed = true
        } finally {
            report(item, watch, completed)
        }
        telemetry.played(item.mediaId, seconds.toLong())
        return true
    }

    /**
     * Decodifica a imagem reduzida por potências de 2 enquanto ela não ficar
     * abaixo de [maxWidth] × [maxHeight]. Devolve null quando o arquivo não é
     * imagem legível.
     */
    private fun decodeScaled(file: File, maxWidth: Int, maxHeight: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // A file BitmapFactory cannot read leaves the bounds at 0 or less and is treated as
        // invalid.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // The sample doubles only while both halved sides still reach the limit. 4000×3000 into
        // 1920×1080 gives sample 2 and a 2000×1500 decode. When sample is above 1, both decoded
        // sides are at least the limit.
        while (bounds.outWidth / (sample * 2) >= maxWidth &&
                        bounds.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2
        }
        return BitmapFactory.decodeFile(
                file.path,
                BitmapFactory.Options().apply {
                    // inSampleSize stays a power of two: 1, 2, 4, ...
                    inSampleSize = sample
                    // RGB_565 quando o [MemoryProfile] pede; senão o padrão ARGB_8888.
                    if (profile.rgb565) inPreferredConfig = Bitmap.Config.RGB_565
                }
        )
    }

    /** Cria o ExoPlayer com o buffer do [MemoryProfile] e fallback de decoder. */
    private fun buildPlayer(): ExoPlayer {
        val context = views.playerView.context
        val loadControl =
                DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                                profile.bufferMinMs,
                                profile.bufferMaxMs,
                                BUFFER_FOR_PLAYBACK_MS,
                                BUFFER_AFTER_REBUFFER_MS
                        )
                        .setTargetBufferBytes(profile.bufferBytes)
                        .build()
        val renderersFactory =
                DefaultRenderersFactory(context)
                        // Tenta outro decoder quando o primeiro falha.
                        .setEnableDecoderFallback(true)
        return ExoPlayer.Builder(context, renderersFactory)
                .setLoadControl(loadControl)
                .build()
    }

    /**
     * Cronômetro de uma exibição: o carimbo de parede (`System.currentTimeMillis`)
     * de quando ela começou e o relógio monotônico ([SystemClock.elapsedRealtime])
     * que mede a duração a partir do mesmo instante.
     */
    internal class Stopwatch {
        /** Início, em epoch ms (relógio de parede). */
        val wallMs = System.currentTimeMillis()
        /**
         * Elapsed time comes from the monotonic clock, so wall-clock changes do not alter the
         * measured duration.
         */
        private val startedMono = SystemClock.elapsedRealtime()

        /** Tempo decorrido em milissegundos, pelo relógio monotônico. */
        fun elapsedMs(): Long = SystemClock.elapsedRealtime() - startedMono
    }

    private companion object {
        // Prazo para uma página ou widget carregar.
        const val WEB_LOAD_TIMEOUT_MS = 30_000L

        // Injetado a cada página carregada para esconder o anel de foco e tirar o
        // foco do elemento ativo.
        const val HIDE_FOCUS_RING =
                "(function(){var s=document.createElement('style');" +
                        "s.textContent='*:focus{outline:none!important}';" +
                        "document.head.appendChild(s);" +
                        "if(document.activeElement&&document.activeElement.blur)" +
                        "{document.activeElement.blur();}})()"

        // Pausa depois de cada item que falhou.
        const val FAILURE_PAUSE_MS = 1_000L

        // Pausa extra quando uma passada inteira da loop falhou.
        const val ALL_FAILED_PAUSE_MS = 5_000L

        // Buffer mínimo do ExoPlayer para iniciar e para retomar após rebuffer.
        const val BUFFER_FOR_PLAYBACK_MS = 500
        const val BUFFER_AFTER_REBUFFER_MS = 1_000

        // Folga, em segundos, somada à duração cadastrada do vídeo.
        const val VIDEO_GRACE_SECONDS = 15

        // Origem usada ao carregar o HTML do widget.
        const val WIDGET_BASE_URL = "https://widget.player.example/"

        // Intervalo de re-busca do HTML de um widget ao vivo.
        const val LIVE_POLL_MS = 3_000L

        // Tempo no ar de um widget ao vivo sozinho na zona.
        const val LIVE_ALONE_HOLD_MS = 5 * 60 * 1_000L
    }
}
