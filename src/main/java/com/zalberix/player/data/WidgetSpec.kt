package com.zalberix.player.data

/**
 * QUEUE is both live and needsData; kinds outside the five listed are neither.
 */
data class WidgetSpec(val kind: String, val settingsJson: String) {
    /** Precisa de dados do servidor. */
    val needsData: Boolean get() = kind == "WEATHER" || kind == "NEWS" ||
        kind == "RATES" || kind == "PRICES" || kind == "QUEUE"

    /** Quer dados que mudam com a operação: a fila. */
    val live: Boolean get() = kind == "QUEUE"
}
