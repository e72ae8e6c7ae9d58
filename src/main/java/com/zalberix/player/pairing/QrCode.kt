/*
 * Draws text as a QR code bitmap on the device using ZXing. encode builds the module matrix with
 * medium error correction and a four-module quiet zone. bitmap scales that matrix by a
 * whole-number factor, so each module becomes a square block of black or white pixels.
 */
package com.zalberix.player.pairing

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Locally generates the pairing QR code.
 */
object QrCode {
    fun encode(text: String): BitMatrix = QRCodeWriter().encode(
        text,
        BarcodeFormat.QR_CODE,
        0,
        0,
        mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to QUIET_ZONE_MODULES,
        ),
    )

    fun bitmap(text: String, sizePx: Int): Bitmap {
        val matrix = encode(text)
        // The scale is an integer, so the bitmap can be smaller than sizePx. A 29-module matrix
        // with the quiet zone included and a sizePx of 300 gives a scale of 10 and a side of 290.
        // The scale is never below 1, so a very small sizePx gives a bitmap larger than requested.
        val scale = (sizePx / matrix.width).coerceAtLeast(1)
        val side = matrix.width * scale
        val pixels = IntArray(side * side)
        for (y in 0 until side) {
            val offset = y * side
            for (x in 0 until side) {
                pixels[offset + x] = if (matrix.get(x / scale, y / scale)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
    }

    private const val QUIET_ZONE_MODULES = 4

}
