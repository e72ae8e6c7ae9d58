package com.zalberix.player.data

/**
 * Orientação física da TELA.
 *
 * RETROCOMPATIBILIDADE:
 *  - `null`/desconhecido vira AUTO = 0°.
 */
object ScreenOrientation {
    const val AUTO = "AUTO"
    const val LANDSCAPE = "LANDSCAPE"
    const val LANDSCAPE_FLIPPED = "LANDSCAPE_FLIPPED"
    const val PORTRAIT_TOP_RIGHT = "PORTRAIT_TOP_RIGHT"
    const val PORTRAIT_TOP_LEFT = "PORTRAIT_TOP_LEFT"

    private val ALL = setOf(AUTO, LANDSCAPE, LANDSCAPE_FLIPPED, PORTRAIT_TOP_RIGHT, PORTRAIT_TOP_LEFT)

    /**
     * Any value outside the five constants, including other letter case, becomes AUTO.
     */
    fun normalize(value: String?): String =
        if (value != null && value in ALL) value else AUTO

    /** Giro (graus, horário) a aplicar sobre o eixo de renderização escolhido. */
    fun rotationDegrees(orientation: String, displayPortrait: Boolean): Int =
        when (normalize(orientation)) {
            // Example: LANDSCAPE in a portrait window is drawn turned 90°, so swapsAxes is true
            // and width and height swap.
            LANDSCAPE -> if (displayPortrait) 90 else 0
            LANDSCAPE_FLIPPED -> if (displayPortrait) 270 else 180
            // Portrait content in a portrait window needs no turn; in a landscape window it turns
            // 270° or 90°.
            PORTRAIT_TOP_RIGHT -> if (displayPortrait) 0 else 270
            PORTRAIT_TOP_LEFT -> if (displayPortrait) 0 else 90
            else -> 0 // AUTO
        }

    /**
     * Se o conteúdo deve ser renderizado em retrato.
     *
     * `displayPortrait` (AUTO) mantém o comportamento antigo: a janela é quem
     * manda.
     */
    fun contentPortrait(orientation: String, displayPortrait: Boolean): Boolean =
        when (normalize(orientation)) {
            PORTRAIT_TOP_RIGHT, PORTRAIT_TOP_LEFT -> true
            LANDSCAPE, LANDSCAPE_FLIPPED -> false
            else -> displayPortrait
        }

    /** Um quarto de giro (90°/270°) troca largura e altura ao desenhar o quadro. */
    fun swapsAxes(degrees: Int): Boolean = degrees == 90 || degrees == 270
}
