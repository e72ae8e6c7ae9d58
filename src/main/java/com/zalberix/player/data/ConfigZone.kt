package com.zalberix.player.data

/** Uma zona da tela e seus itens. */
data class ConfigZone(
    val id: Long,
    val name: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val main: Boolean,
    val items: List<ConfigItem>,
    val fit: String = "CONTAIN", // CONTAIN ou COVER
) {
    /** Zona que ocupa a tela toda. */
    val isFullScreen: Boolean get() = x == 0 && y == 0 && width == 100 && height == 100

    /** True para COVER: a mídia preenche a zona sem barras, cortando o excedente. */
    val covers: Boolean get() = fit == "COVER"
}
