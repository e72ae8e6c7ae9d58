package com.zalberix.player.ui.player.zone

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zalberix.player.data.remote.dto.PlaylistItemDto
import com.zalberix.player.data.repository.MediaCacheRepository

import java.io.File

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Cycles through the items in [items], showing each for its configured [durationMs],
 * then transitioning to the next according to its [transitionType]/[transitionDurationMs].
 *
 * Two slots (A and B) are kept alive simultaneously — one slot shows the current item,
 * the other is loaded with the next item before the transition begins, so the transition
 * has content ready.
 *
 * Handles images (Glide) and videos (ExoPlayer).
 */
class PlaylistZoneView(
    context: Context,
    private val items: List<PlaylistItemDto>,
    private val cacheRepo: MediaCacheRepository,
) : FrameLayout(context) {

    companion object {
        private const val TAG = "PlaylistZoneView"
    }

    private val handler = Handler(Looper.getMainLooper())
    private var scope: CoroutineScope? = null
    private var currentIndex = 0

    // Two content slots — one is always "current", the other is preloading the next item
    private val slotA = FrameLayout(context)
    private val slotB = FrameLayout(context)

    // Images
    private val imageA = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val imageB = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    // Videos — AspectRatioFrameLayout scales the TextureView to fill the zone at the video's
    // natural ratio, cropping rather than stretching. The TextureView is added to the frame
    // once here and never removed; the player is cleared from it before release().
    private val videoFrameA = AspectRatioFrameLayout(context).apply {
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }
    private val videoFrameB = AspectRatioFrameLayout(context).apply {
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }
    private val textureViewA = TextureView(context)
    private val textureViewB = TextureView(context)
    private var playerA: ExoPlayer? = null
    private var playerB: ExoPlayer? = null

    /**
     * These two always hold slotA and slotB in some order; only onTransitionEnd swaps them.
     */
    private var currentSlot: FrameLayout = slotA
    private var nextSlot: FrameLayout = slotB
    private var advanceJob: Job? = null
    private var focusRequest: AudioFocusRequest? = null

    init {
        setBackgroundColor(android.graphics.Color.BLACK)

        videoFrameA.addView(textureViewA, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        videoFrameB.addView(textureViewB, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        slotA.addView(imageA, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        slotA.addView(videoFrameA, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        slotB.addView(imageB, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        slotB.addView(videoFrameB, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Slots start invisible until something is rendered in them
        imageA.visibility = INVISIBLE; videoFrameA.visibility = INVISIBLE
        imageB.visibility = INVISIBLE; videoFrameB.visibility = INVISIBLE

        addView(slotA, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(slotB, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // slotB is added after slotA and so draws on top; alpha 0 keeps it from covering slot A.
        slotB.alpha = 0f  // hidden behind slot A until the first real transition
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // An empty playlist starts nothing and requests no focus; abandonAudioFocus then returns
        // early because focusRequest is null.
        if (items.isEmpty()) return
        requestAudioFocus()
        // A new scope is created on every attach because detach cancels the previous one.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        currentIndex = 0
        showFirstItem()
    }

    override fun onDetachedFromWindow() {
        // Pending advance callbacks are removed first so none can launch into the scope being
        // cancelled.
        handler.removeCallbacksAndMessages(null)
        advanceJob?.cancel()
        scope?.cancel()
        scope = null
        // Each player is detached from its TextureView before release, as in loadIntoSlot.
        playerA?.clearVideoTextureView(textureViewA); playerA?.release(); playerA = null
        playerB?.clearVideoTextureView(textureViewB); playerB?.release(); playerB = null
        clearSlot(slotA)
        clearSlot(slotB)
        abandonAudioFocus()
        super.onDetachedFromWindow()
    }

    private fun showFirstItem() {
        scope?.launch {
            try {
                loadIntoSlot(items[currentIndex], currentSlot)
                playerForSlot(currentSlot)?.volume = 1f
                currentSlot.alpha = 1f
                // With a single item no advance is scheduled, so that item stays on screen.
                if (items.size > 1) scheduleAdvance(items[currentIndex])
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to render first playlist item: ${t.message}", t)
            }
        }
    }

    private fun scheduleAdvance(item: PlaylistItemDto) {
        handler.postDelayed({
            // The delayed callback can outlive a detach; this stops it from loading into released
            // slots.
            if (!isAttachedToWindow) return@postDelayed
            // Wraps to the start: with 4 items, index 3 is followed by 0.
            val nextIndex = (currentIndex + 1) % items.size
            advanceJob = scope?.launch {
                try {
                    loadIntoSlot(items[nextIndex], nextSlot)
                    // The view may have been detached while the load was suspended.
                    if (!isAttachedToWindow) return@launch
                    performTransition(items[currentIndex], nextIndex)
                } catch (e: CancellationException) {
                    // A detach cancelled the load; reattaching starts the playlist again.
                    throw e
                } catch (t: Throwable) {
                    // One bad item mustn't stop the rest of the playlist from advancing.
                    Log.e(TAG, "Failed to render playlist item $nextIndex: ${t.message}", t)
                    // currentIndex is unchanged here, so after another full durationMs of the
                    // current item the same nextIndex is loaded again.
                    if (items.size > 1) scheduleAdvance(items[currentIndex])
                }
            }
        }, item.durationMs.toLong())
    }

    /** Runs the configured transition out of the current item, then swaps slots and
     *  schedules the following item's advance. */
    private fun performTransition(currentItem: PlaylistItemDto, nextIndex: Int) {
        // Transition length is clamped to 0..3000 ms: 5000 becomes 3000 and -200 becomes 0. A zero
        // duration makes fade and slide fall back to instantSwap.
        val duration = currentItem.transitionDurationMs.coerceIn(0, 3000).toLong()
        when (currentItem.transitionType) {
            "fade", "dissolve" -> crossFade(duration, nextIndex)
            "slide" -> slideLeft(duration, nextIndex)
            else -> instantSwap(nextIndex)
        }
    }

    private fun crossFade(durationMs: Long, nextIndex: Int) {
        if (durationMs == 0L) return instantSwap(nextIndex)
        crossFadeAudio(durationMs)
        currentSlot.animate().alpha(0f).setDuration(durationMs).start()
        nextSlot.animate().alpha(1f).setDuration(durationMs)
            .withEndAction {
                // Animations keep running after a view leaves the window; never let a late
                // end-action call into playback on a detached view.
                if (isAttachedToWindow) onTransitionEnd(nextIndex)
            }.start()
    }

    private fun slideLeft(durationMs: Long, nextIndex: Int) {
        if (durationMs == 0L) return instantSwap(nextIndex)
        crossFadeAudio(durationMs)
        // The incoming slot starts one full width to the right and slides in while the current one
        // leaves to the left.
        nextSlot.translationX = width.toFloat()
        nextSlot.alpha = 1f
        currentSlot.animate().translationX(-width.toFloat()).setDuration(durationMs).start()
        nextSlot.animate().translationX(0f).setDuration(durationMs)
            .withEndAction {
                // This runs before onTransitionEnd swaps the slots, so currentSlot here is still
                // the slot that slid out; resetting it lets that slot be reused without an offset,
                // and hiding it keeps it from covering the incoming slot once back in place.
                currentSlot.translationX = 0f
                currentSlot.alpha = 0f
                if (isAttachedToWindow) onTransitionEnd(nextIndex)
            }.start()
    }

    private fun instantSwap(nextIndex: Int) {
        playerForSlot(currentSlot)?.volume = 0f
        playerForSlot(nextSlot)?.volume = 1f
        currentSlot.alpha = 0f
        nextSlot.alpha = 1f
        onTransitionEnd(nextIndex)
    }

    private fun crossFadeAudio(durationMs: Long) {
        val outgoing = playerForSlot(currentSlot)
        val incoming = playerForSlot(nextSlot)
        // With no video in either slot there is no volume to animate.
        if (outgoing == null && incoming == null) return
        val startOutgoingVolume = outgoing?.volume ?: 0f
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            addUpdateListener { animation ->
                val progress = animation.animatedFraction
                // The outgoing player fades from whatever volume it had, not from 1: starting at
                // 0.6, it is 0.3 halfway through. The incoming player always rises from 0 to 1.
                outgoing?.volume = startOutgoingVolume * (1f - progress)
                incoming?.volume = progress
            }
        }.start()
    }

    private fun onTransitionEnd(nextIndex: Int) {
        val previous = currentSlot
        currentSlot = nextSlot
        nextSlot = previous
        // Pause (never release) the outgoing player; its slot is reloaded later as the
        // next item's source.
        if (previous == slotA) playerA?.pause() else playerB?.pause()
        currentIndex = nextIndex
        if (items.size > 1) scheduleAdvance(items[currentIndex])
    }

    private suspend fun loadIntoSlot(item: PlaylistItemDto, slot: FrameLayout) {
        // Suspends until the cache reports a local path; null emissions are skipped, so an asset
        // that is never cached keeps this load waiting.
        val localPath = cacheRepo.observeLocalPath(item.mediaAssetId)
            .filterNotNull()
            .first()

        val imageView = imageForSlot(slot)
        val videoFrame = videoFrameForSlot(slot)
        val textureView = textureViewForSlot(slot)

        // Always tear down this slot's previous player first.
        // The old TextureView attachment is never removed (see declaration above),
        // so just detach the player from it before releasing.
        playerForSlot(slot)?.clearVideoTextureView(textureView)
        // Only one player per slot exists at a time; the old one is released before a new one is
        // built.
        if (slot == slotA) { playerA?.release(); playerA = null }
        else { playerB?.release(); playerB = null }

        val isVideo = item.mediaAsset?.mediaType == "video" ||
                      item.mediaAsset?.mimeType?.startsWith("video/") == true

        if (isVideo) {
            imageView.setImageDrawable(null); imageView.visibility = INVISIBLE
            videoFrame.visibility = VISIBLE

            val player = ExoPlayer.Builder(context).build()
            if (slot == slotA) playerA = player else playerB = player
            player.setVideoTextureView(textureView)
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(localPath))))
            // Looping keeps a video shorter than its durationMs playing until the advance fires.
            player.repeatMode = Player.REPEAT_MODE_ONE
            // The slot may be preloading behind the visible one, so it starts muted;
            // showFirstItem, instantSwap or crossFadeAudio raise the volume.
            player.volume = 0f
            // Suspend until ExoPlayer has rendered the first frame, not merely started
            // preparing.
            suspendCancellableCoroutine<Unit> { cont ->
                player.addListener(object : Player.Listener {
                    override fun onVideoSizeChanged(videoSize: VideoSize) {
                        // A zero height would divide by zero, so the ratio is only set once the
                        // size is known.
                        if (videoSize.height > 0) {
                            videoFrame.setAspectRatio(videoSize.width.toFloat() / videoSize.height)
                        }
                    }
                    override fun onRenderedFirstFrame() {
                        if (cont.isActive) cont.resume(Unit)
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        // A failed video still resumes, like a failed image, so the playlist
                        // keeps advancing past it.
                        if (cont.isActive) cont.resume(Unit)
                    }
                })
                player.prepare()
                player.play()
                // A cancelled load releases the player it just built.
                cont.invokeOnCancellation {
                    player.clearVideoTextureView(textureView)
                    player.release()
                }
            }
        } else {
            videoFrame.visibility = INVISIBLE
            imageView.visibility = VISIBLE

            suspendCancellableCoroutine<Unit> { cont ->
                val target = object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        imageView.setImageDrawable(resource)
                        if (cont.isActive) cont.resume(Unit)
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {
                        imageView.setImageDrawable(null)
                    }
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        // A failed image still resumes, so the playlist keeps advancing past it.
                        if (cont.isActive) cont.resume(Unit)
                    }
                }
                // The source is already a local file, so Glide writes no disk-cache copy of it.
                Glide.with(context).load(File(localPath))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .format(DecodeFormat.PREFER_RGB_565).disallowHardwareConfig().skipMemoryCache(false)
                    .centerCrop().into(target)
                // If the load is cancelled, clearing the target stops Glide from delivering into
                // it afterwards.
                cont.invokeOnCancellation { Glide.with(context.applicationContext).clear(target) }
            }
        }
    }

    /**
     * Any slot other than slotA maps to B's views and player.
     */
    private fun playerForSlot(slot: FrameLayout) = if (slot == slotA) playerA else playerB
    private fun imageForSlot(slot: FrameLayout) = if (slot == slotA) imageA else imageB
    private fun videoFrameForSlot(slot: FrameLayout) = if (slot == slotA) videoFrameA else videoFrameB
    private fun textureViewForSlot(slot: FrameLayout) = if (slot == slotA) textureViewA else textureViewB

    private fun clearSlot(slot: FrameLayout) {
        val imageView = imageForSlot(slot)
        Glide.with(context.applicationContext).clear(imageView)
        imageView.setImageDrawable(null)
    }

    private fun requestAudioFocus() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
            .setWillPauseWhenDucked(false).build()
        audioManager.requestAudioFocus(req)
        focusRequest = req
    }

    private fun abandonAudioFocus() {
        val req = focusRequest ?: return
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocusRequest(req)
        focusRequest = null
    }
}
