/*
 * Shows a web page full-size in a WebView with JavaScript and DOM storage enabled. The page loads
 * on attach, and a positive refresh interval makes a main-looper Handler reload it repeatedly.
 * Detaching clears pending reloads and destroys the WebView, so an instance cannot show content
 * again after detach.
 */
package com.zalberix.player.ui.player.zone

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * WebView-based zone playlist item renderer.
 * Config keys: url (String), refreshIntervalMs (Number, ms, 0 = no refresh).
 */
class WebZoneView(
    context: Context,
    private val config: Map<String, Any?>,
) : FrameLayout(context) {

    private val webView = WebView(context)
    private val handler = Handler(Looper.getMainLooper())

    init {
        setBackgroundColor(Color.BLACK)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
        }
        webView.webChromeClient = WebChromeClient()
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Without a String url, nothing loads and no refresh is scheduled.
        val url = config["url"] as? String ?: return
        webView.loadUrl(url)

        val refreshMs = (config["refreshIntervalMs"] as? Number)?.toLong() ?: 0L
        if (refreshMs > 0) scheduleRefresh(url, refreshMs)
    }

    override fun onDetachedFromWindow() {
        // Pending reloads are removed before destroy so that no queued runnable calls into a
        // destroyed WebView.
        handler.removeCallbacksAndMessages(null)
        webView.stopLoading()
        webView.destroy()
        super.onDetachedFromWindow()
    }

    private fun scheduleRefresh(url: String, intervalMs: Long) {
        handler.postDelayed(object : Runnable {
            override fun run() {
                // The runnable reposts itself only while attached, so the reload chain stops once
                // the view leaves the window.
                if (isAttachedToWindow) {
                    webView.loadUrl(url)
                    handler.postDelayed(this, intervalMs)
                }
            }
        }, intervalMs)
    }
}
