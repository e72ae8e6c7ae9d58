/*
 * Draws the window's decor view into a bitmap on the caller's thread, compresses it to JPEG on the
 * Default dispatcher and uploads it. The bitmap is recycled whatever the outcome.
 */
package com.zalberix.player.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.view.Window
import com.zalberix.player.data.repository.ScreenshotRepository
import java.io.ByteArrayOutputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Captures the player window on request and uploads it as a JPEG. */
class ScreenshotManager @Inject constructor(private val screenshotRepository: ScreenshotRepository) {

    /** Draws [window]'s content into a bitmap and uploads it for [requestId]; failures are logged. */
    suspend fun capture(requestId: String, window: Window) {
        val view = window.decorView
        // Bitmap.createBitmap rejects a zero width or height, so a window that has not been laid
        // out is skipped here.
        if (view.width <= 0 || view.height <= 0) {
            Log.w(TAG, "Screenshot $requestId skipped: the window has no size yet")
            return
        }
        // Four bytes per pixel, so a 1920×1080 window takes 8,294,400 bytes.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        try {
            val jpeg = withContext(Dispatchers.Default) {
                ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }.toByteArray()
            }
            screenshotRepository.upload(jpeg, requestId)
        } catch (e: Exception) {
            Log.w(TAG, "Screenshot $requestId not sent: ${e.message}")
        } finally {
            bitmap.recycle()
        }
    }

    private companion object {
        const val TAG = "ScreenshotManager"
        const val JPEG_QUALITY = 85
    }
}
