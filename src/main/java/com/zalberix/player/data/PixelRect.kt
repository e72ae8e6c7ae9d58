package com.zalberix.player.data

/** Retângulo da área útil **em pixels** do ecrã. */
data class PixelRect(val left: Int, val top: Int, val width: Int, val height: Int)
