/*
 * Full-screen red alert overlay that starts hidden and is shown or hidden on the main thread.
 * show() puts the message in the large text view, makes the overlay visible and, for a positive
 * duration, schedules hide() on a main-looper Handler. Every entry point clears that Handler's
 * pending callbacks first, so only the latest show() timer can fire and none runs after
 * detachment.
 */
package com.zalberix.player.ui.player.emergency

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class EmergencyOverlayView(context: Context) : FrameLayout(context) {

    private val handler = Handler(Looper.getMainLooper())
    private val messageText: TextView

    init {
        visibility      = GONE
        setBackgroundColor(Color.parseColor("#B91C1C"))
        // Starts hidden and neither takes focus nor marks itself clickable.
        isFocusable     = false
        isClickable     = false

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.CENTER
            setPadding(dp(64), dp(48), dp(64), dp(48))
        }

        val icon = TextView(context).apply {
            text      = "⚠"
            setTextColor(Color.WHITE)
            textSize  = 72f
            gravity   = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(24) }
        }

        val label = TextView(context).apply {
            text       = "EMERGENCY ALERT"
            // An alpha of 178 out of 255 makes the label white at about 70% opacity.
            setTextColor(Color.argb(178, 255, 255, 255))
            textSize   = 13f
            setTypeface(typeface, Typeface.BOLD)
            letterSpacing = 0.15f
            gravity    = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(16) }
        }

        messageText = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize      = 36f
            setTypeface(typeface, Typeface.BOLD)
            gravity       = Gravity.CENTER
            // No line cap, so long messages wrap instead of being cut off.
            setSingleLine(false)
            maxLines      = Int.MAX_VALUE
            setLineSpacing(0f, 1.2f)
        }

        content.addView(icon)
        content.addView(label)
        content.addView(messageText)

        addView(content, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        ))
    }

    fun show(text: String, durationSecs: Int) {
        Log.w("EmergencyOverlayView", "⚡ EMERGENCY: \"$text\" for ${durationSecs}s")
        // Cancels any earlier auto-hide, so a repeated show restarts the timer instead of hiding
        // early.
        handler.removeCallbacksAndMessages(null)
        messageText.text = text
        visibility       = VISIBLE
        // A non-positive duration keeps the overlay until hide() is called.
        if (durationSecs > 0) {
            // Long arithmetic keeps large durations from overflowing Int; 30 seconds posts the
            // hide after 30000 ms.
            handler.postDelayed({ hide() }, durationSecs * 1000L)
        }
    }

    fun hide() {
        handler.removeCallbacksAndMessages(null)
        visibility = GONE
    }

    override fun onDetachedFromWindow() {
        // Drops a pending hide so it cannot run on a detached view.
        handler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    /**
     * Converts dp to pixels and truncates the result: dp(64) at density 1.5 gives 96 px.
     */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
