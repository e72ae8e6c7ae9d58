package com.zalberix.player.alert

import java.util.Locale

/**
 * Visual de um aviso de urgência: a cor de fundo conforme o tom informado.
 */
object AlertLook {
    private const val URGENT = 0xFFB3261E.toInt() // vermelho
    private const val WARNING = 0xFFB45309.toInt() // âmbar
    private const val INFO = 0xFF5B21B6.toInt() // violeta

    /**
     * Tone match ignores case under Locale.ROOT; any other tone, including empty, falls back to
     * urgent red.
     */
    fun background(tone: String): Int = when (tone.uppercase(Locale.ROOT)) {
        "WARNING" -> WARNING
        "INFO" -> INFO
        else -> URGENT
    }

    /** Tópico em maiúsculas (ou null se for vazio). */
    fun heading(title: String?): String? = title?.trim()?.takeIf { it.isNotEmpty() }?.uppercase(Locale.ROOT)
}
