package com.zalberix.player

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.ui.PlayerView

/** Views onde uma zona reproduz (imagem, vídeo e superfície web). */
class ZoneViews(
    val imageView: ImageView,
    val playerView: PlayerView,
    private val webContainer: ViewGroup
) {
    /** WebView lazy: zonas que só reproduzem imagem/vídeo nunca criam Chromium. */
    var webView: WebView? = null
        private set

    /** Dimensões calculadas do frame da zona (px). */
    var width = 0
    var height = 0

    /** Cria (na 1ª vez) e devolve a superfície web. */
    fun web(context: Context): WebView {
        // The same WebView is returned on every call until releaseWeb().
        webView?.let { return it }
        val wv = WebView(context)
        wv.setBackgroundColor(Color.BLACK)
        // Focus is disabled so the page cannot take key or D-pad focus from the activity.
        wv.isFocusable = false
        wv.isFocusableInTouchMode = false
        wv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        wv.isHorizontalScrollBarEnabled = false
        wv.isVerticalScrollBarEnabled = false
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false   // autoplay
            allowFileAccess = false
            allowContentAccess = false
            setSupportZoom(false)
            builtInZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        // It stays hidden until showWeb(). The first web() call never shows anything on its own.
        wv.visibility = View.INVISIBLE
        // It is added last, so it sits above the image and player views in the container.
        webContainer.addView(wv, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        webView = wv
        return wv
    }

    /** "Preencher" (cover) x "Ajustar" (contain) por zona. PlayerView usa
     * resize_mode (o scaleType do seu ImageView interno é ignorado). */
    fun applyFit(covers: Boolean) {
        imageView.scaleType =
            if (covers) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        playerView.resizeMode =
            if (covers) androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    fun showImage() { playerView.visibility = View.INVISIBLE; hideWeb(); imageView.visibility = View.VISIBLE }
    fun showVideo() { imageView.visibility = View.INVISIBLE; hideWeb(); playerView.visibility = View.VISIBLE }
    /**
     * If web() was never called, this only hides the image and the video, and the zone shows
     * nothing.
     */
    fun showWeb() { imageView.visibility = View.INVISIBLE; playerView.visibility = View.INVISIBLE; webView?.visibility = View.VISIBLE }
    fun hideWeb() { webView?.visibility = View.INVISIBLE }
    fun hideAll() { imageView.visibility = View.INVISIBLE; playerView.visibility = View.INVISIBLE; hideWeb() }

    /** Libera o WebView: para, remove do container e destrói. */
    fun releaseWeb() {
        webView?.let { wv ->
            wv.stopLoading()
            // A blank page is loaded before destroy so any page audio stops.
            wv.loadUrl("about:blank") // corta áudio se a página tiver
            (wv.parent as? ViewGroup)?.removeView(wv)
            wv.destroy()
        }
        // After this, the next web() call builds a fresh WebView.
        webView = null
    }
}
