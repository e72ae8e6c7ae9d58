package com.zalberix.player

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.media3.ui.PlayerView
import com.zalberix.player.cache.MediaCache
import com.zalberix.player.data.ConfigZone
import com.zalberix.player.data.PlayerConfig
import com.zalberix.player.data.ZoneGeometry
import com.zalberix.player.memory.MemoryProfile
import com.zalberix.player.proof.PlayContext
import com.zalberix.player.proof.PlayRecorder
import com.zalberix.player.telemetry.Telemetry
import com.zalberix.player.widget.WidgetHost

/**
 * Apresenta a campanha com [ZonePlayer]s.
 *
 * - Campanha de "Tela cheia" (uma única zona de tela cheia, sem rotação) →
 *   reproduz nas views de tela cheia da Activity.
 * - Demais casos → cada zona ganha um FrameLayout dentro de [zonesRoot],
 *   posicionado por LayoutParams absolutos (left/top/width/height em px), e o
 *   [ZonePlayer] reproduz em ImageView+PlayerView filhos desse frame.
 *
 * [zonesRoot] precisa ter tamanho > 0 pra calcular o layout; se ainda não
 * mediu (startup), aguarda o 1º layout e só então posiciona/inicia.
 */
class Slideshow(
    private val scope: LifecycleCoroutineScope,
    private val cache: MediaCache,
    private val imageView: ImageView,
    private val playerView: PlayerView,
    private val zonesRoot: FrameLayout,
    private val onError: (String) -> Unit = {},
    private val telemetry: Telemetry = Telemetry.shared,
    private val profile: MemoryProfile = MemoryProfile.NORMAL,
    private val recorder: PlayRecorder = PlayRecorder.NONE,
    private val widgets: WidgetHost? = null,
    private val live: com.zalberix.player.widget.LiveWidgetFeed? = null
) {

    private var singleViews: ZoneViews? = null
    private var single: ZonePlayer? = null
    private var zones: List<ZonePlayer> = emptyList()
    private var layoutListener: View.OnLayoutChangeListener? = null
    private var silenced = false

    fun start(config: PlayerConfig) {
        // Stops the previous run first, so frames, the pending layout listener and zone players
        // from the last config are gone before new ones are built. The full-screen player is only
        // stopped there, so it can be reused below.
        stop()
        val ctx = PlayContext(
            deviceId = config.deviceId,
            playlistId = config.playlistId,
            campaignId = config.campaignId,
            campaignName = config.campaignName
        )
        // As zonas são escolhidas pela orientação do conteúdo, derivada da
        // orientação configurada e da orientação atual da tela; havendo
        // rotação, o caminho de tela cheia não é usado.
        val displayPortrait = isDisplayPortrait()
        val contentPortrait = com.zalberix.player.data.ScreenOrientation
            .contentPortrait(config.orientation, displayPortrait)
        val rotation = com.zalberix.player.data.ScreenOrientation
            .rotationDegrees(config.orientation, displayPortrait)
        val selected = config.zonesFor(contentPortrait)
        val rotates = rotation != 0
        val onlyZone = selected.singleOrNull()
        // The full-screen views are used only for exactly one zone that is full screen and has no
        // rotation. Everything else, including a single rotated zone, goes through positioned
        // frames.
        if (onlyZone != null && onlyZone.isFullScreen && !rotates) {
            startSingle(onlyZone, ctx)
        } else {
            startZones(selected, ctx, rotateHardware = rotates)
        }
    }

    // A square display counts as landscape, because equal sides give false.
    private fun isDisplayPortrait(): Boolean =
        // Retrato quando a altura da tela supera a largura.
        zonesRoot.resources.displayMetrics.let { it.heightPixels > it.widthPixels }

    fun stop() {
        layoutListener?.let { zonesRoot.removeOnLayoutChangeListener(it) }
        layoutListener = null
        // The full-screen player is stopped but kept, so startSingle can reuse it. Only release()
        // frees it.
        single?.stop()
        zones.forEach { it.release() }
        zones = emptyList()
        zonesRoot.removeAllViews()
        zonesRoot.visibility = View.GONE
        imageView.visibility = View.INVISIBLE
        playerView.visibility = View.INVISIBLE
    }

    /** Liga/desliga o modo mudo de todas as zonas. */
    fun silence(on: Boolean) {
        // The flag is kept so that players created later by start() inherit the current mute
        // state.
        silenced = on
        single?.silence(on)
        zones.forEach { it.silence(on) }
    }

    /** Pressão de memória do SO repassada a todas as zonas. */
    fun trimMemory(level: Int) {
        // Only levels accepted by TrimLevels.shouldRelease reach the players. Other levels are
        // ignored.
        if (com.zalberix.player.memory.TrimLevels.shouldRelease(level)) {
            single?.trim()
            zones.forEach { it.trim() }
        }
    }

    /** Para tudo e libera também o player de tela cheia. */
    fun release() {
        // stop() runs first so the zones are released and the views are hidden before the
        // full-screen player is freed.
        stop()
        single?.release()
        single = null
        singleViews = null
    }

    // --- Caminho 1: tela cheia (views estáticas da Activity) -----------------

    private fun startSingle(zone: ConfigZone, ctx: PlayContext) {
        val zv = singleViews ?: ZoneViews(imageView, playerView, zonesRoot)
            .also { singleViews = it }
        zonesRoot.visibility = View.VISIBLE
        zv.applyFit(covers = zone.covers)   // "Preencher" vs "Ajustar"
        val zp = single ?: ZonePlayer(scope, cache, zv, telemetry, onError = onError,
            profile = profile, recorder = recorder,
            zoneName = zone.name.ifBlank { "Principal" },
            widgets = widgets, live = live).also { single = it }
        // The reused player gets the current mute state before it starts the new items.
        zp.silence(silenced)
        zp.start(zone.items, ctx)
    }

    // --- Caminho 2: zonas posicionadas por LayoutParams absolutos -------------

    private fun startZones(
        zoneConfigs: List<ConfigZone>,
        ctx: PlayContext,
        rotateHardware: Boolean = false
    ) {
        // Com rotação, o vídeo de cada zona usa o PlayerView inflado de
        // player_view_texture; sem rotação, um PlayerView criado por código.
        zonesRoot.visibility = View.VISIBLE

        val built = zoneConfigs.map { zone ->
            // Fundo preto por zona: o frame não cobre necessariamente o card
            // inteiro, e a mídia em FIT_CENTER pode deixar barras.
            val frame = FrameLayout(zonesRoot.context).apply {
                setBackgroundColor(Color.BLACK)
            }
            val iv = ImageView(zonesRoot.context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.BLACK)
                visibility = View.INVISIBLE
            }
            val pv: PlayerView
            if (rotateHardware) {
                pv = LayoutInflater.from(zonesRoot.context)
                    .inflate(R.layout.player_view_texture, null, false) as PlayerView
            } else {
                pv = PlayerView(zonesRoot.context).apply {
                    useController = false
                    setShutterBackgroundColor(Color.BLACK)
                    visibility = View.INVISIBLE
                }
            }
            frame.addView(iv, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            frame.addView(pv, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // A 1x1 placeholder size is used because the real geometry needs zonesRoot's measured
            // size. beginAll replaces these params.
            zonesRoot.addView(frame, FrameLayout.LayoutParams(1, 1))
            // "Preencher" usa CENTER_CROP; "Ajustar" fica no FIT_CENTER.
            val zv = ZoneViews(iv, pv, frame).also { it.applyFit(zone.covers) }
            Triple(zone, frame, zv)
        }
        // Zone names are passed as labels only when more than one zone is shown.
        val labeled = zoneConfigs.size > 1

        fun beginAll() {
            for ((zone, frame, zv) in built) {
                // This reads zonesRoot's size at call time. Players are created only after every
                // frame has its final rect.
                val r = ZoneGeometry.rect(zone, zonesRoot.width, zonesRoot.height)
                frame.layoutParams = FrameLayout.LayoutParams(r.width, r.height).apply {
                    leftMargin = r.left; topMargin = r.top
                }
                zv.width = r.width
                zv.height = r.height
            }
            zones = built.map { (zone, _frame, zv) ->
                ZonePlayer(scope, cache, zv, telemetry,
                    zone.main,
                    !zone.main,
                    if (labeled) zone.name else null,
                    onError,
                    profile,
                    zone.main || profile.secondaryVideo,
                    recorder,
                    zone.name,
                    widgets, live).also {
                    // Mute is applied before start, so a zone created while muted never plays
                    // sound.
                    it.silence(silenced)
                    it.start(zone.items, ctx)
                }
            }
        }

        if (zonesRoot.width > 0 && zonesRoot.height > 0) {
            beginAll()
        } else {
            // Ainda sem tamanho (antes do 1º layout pass): aguarda.
            val listener = object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?, l: Int, t: Int, r: Int, b: Int,
                    ol: Int, ot: Int, orr: Int, ob: Int
                ) {
                    // Layout callbacks can arrive while the size is still zero, so it waits until
                    // both sides are positive. The listener is removed before beginAll so the
                    // zones start only once.
                    if (zonesRoot.width > 0 && zonesRoot.height > 0) {
                        layoutListener?.let { zonesRoot.removeOnLayoutChangeListener(it) }
                        layoutListener = null
                        beginAll()
                    }
                }
            }
            // The listener is kept in a field so that stop(), or another start(), can remove it
            // before the first layout arrives. Otherwise a stale beginAll could start players for
            // an old config.
            layoutListener = listener
            zonesRoot.addOnLayoutChangeListener(listener)
        }
    }

}
