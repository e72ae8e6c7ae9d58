/*
 * Shows one media file as either a looping video or a center-cropped image over a black
 * background. On each attach, a fresh coroutine scope waits for the first non-null path from the
 * flow and picks the video or image route from the media type or MIME prefix. If that fails, both
 * surfaces are hidden and only the background shows. Video start takes audio focus, builds an
 * ExoPlayer and suspends until the first frame renders. Detaching cancels the scope, releases the
 * player and audio focus, clears the image load and resets this per-attach state to null.
 */
package com.zalberix.player.ui.player.zone

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Renders a single image or video into its zone rect.
 *
 * Video: an ExoPlayer bound through a TextureView inside an
 * AspectRatioFrameLayout that follows the video's own aspect ratio.
 *
 * Image: an ImageView with CENTER_CROP, so the image fills the zone and the
 * remainder is cropped.
 */
@SuppressLint("ViewConstructor")
class MediaZoneView(
    context: Context,
    private val pathFlow: Flow<String?>,
    private val mediaType: String?,
    private val mimeType: String?,
) : FrameLayout(context) {

    companion object {
        private const val TAG = "MediaZoneView"
    }

    /**
     * Starts invisible and is shown only by loadImage, so a video zone never shows a stale image.
     */
    private val imageView = ImageView(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = View.INVISIBLE
    }

    private val textureView = TextureView(context)

    /**
     * RESIZE_MODE_ZOOM fills the zone and crops the overflow, keeping the ratio set in
     * onVideoSizeChanged.
     */
    private val videoFrame = AspectRatioFrameLayout(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        visibility = View.INVISIBLE
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Per-attach state set while media starts and reset on detach, so a later attach begins from
     * nothing.
     */
    private var focusRequest: AudioFocusRequest? = null
    private var player: ExoPlayer? = null
    private var scope: CoroutineScope? = null

    init {
        setBackgroundColor(Color.BLACK)
        addView(imageView)
        // Added after imageView so the video frame draws on top, though only one of the two is
        // ever made visible.
        addView(videoFrame)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new scope is built on each attach because detach cancels the previous one;
        // Main.immediate runs view updates at once when already on the main thread.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope = s
        s.launch {
            try {
                // Only the first non-null path is used; later emissions are ignored until the view
                // is attached again.
                val path = pathFlow.filterNotNull().first()
                if (isVideo()) startVideo(path) else loadImage(path)
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to render media zone (${mediaType ?: mimeType}): ${t.message}", t)
                // Hide both surfaces so only the black background remains.
                imageView.visibility = View.INVISIBLE
                videoFrame.visibility = View.INVISIBLE
            }
        }
    }

    override fun onDetachedFromWindow() {
        scope?.cancel()
        scope = null
        // Unbinds the texture before release so the player stops drawing into this view.
        player?.clearVideoTextureView(textureView)
        player?.release()
        player = null
        abandonAudioFocus()
        videoFrame.visibility = View.INVISIBLE
        // Cancels any pending load and releases the bitmap held by the view.
        Glide.with(context.applicationContext).clear(imageView)
        imageView.visibility = View.INVISIBLE
        super.onDetachedFromWindow()
    }

    private suspend fun startVideo(path: String) {
        requestAudioFocus()
        videoFrame.visibility = View.VISIBLE

        // Kept in player so onDetachedFromWindow can release it.
        val exo = ExoPlayer.Builder(context).build().also { player = it }
        exo.setVideoTextureView(textureView)
        exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path))))
        exo.repeatMode = Player.REPEAT_MODE_ONE
        exo.volume = 1f

        // Suspends until the first frame has been rendered.
        suspendCancellableCoroutine<Unit> { cont ->
            exo.addListener(object : Player.Listener {
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    // Skips a zero height to avoid dividing by zero; 1920x1080 gives a ratio of
                    // about 1.78.
                    if (videoSize.height > 0) {
                        videoFrame.setAspectRatio(videoSize.width.toFloat() / videoSize.height)
                    }
                }

                override fun onRenderedFirstFrame() {
                    // The guard keeps a second first-frame callback from resuming an already
                    // resumed continuation, which would throw.
                    if (cont.isActive) cont.resume(Unit)
                }
            })
            exo.prepare()
            exo.play()
            // If detach cancels the wait before any frame appears, the player is unbound and
            // released here.
            cont.invokeOnCancellation {
                exo.clearVideoTextureView(textureView)
                exo.release()
            }
        }
    }

    private fun loadImage(path: String) {
        imageView.visibility = View.VISIBLE
        Glide.with(context)
            .load(File(path))
            // The file is already local; no need to keep a second copy on disk.
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            // RGB_565 is 2 bytes/px against ARGB_8888's 4.
            .format(DecodeFormat.PREFER_RGB_565)
            .disallowHardwareConfig()
            .skipMemoryCache(false)
            .centerCrop()
            .into(imageView)
    }

    /**
     * For example, a null mediaType with mimeType "video/mp4" counts as video, while "image/png"
     * goes to loadImage.
     */
    private fun isVideo(): Boolean =
        mediaType == "video" || mimeType?.startsWith("video/") == true

    private fun requestAudioFocus() {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            )
            .setWillPauseWhenDucked(false)
            .build()
        am.requestAudioFocus(req)
        // Keeps the same request object, because abandonAudioFocusRequest must be given the one
        // that was requested.
        focusRequest = req
    }

    private fun abandonAudioFocus() {
        // Returns early when no video ever started, so detaching an image zone leaves audio focus
        // untouched.
        val req = focusRequest ?: return
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.abandonAudioFocusRequest(req)
        focusRequest = null
    }
}
