package com.zalberix.player.data

/**
 * Um item da playlist da configuração, com a URL de download já resolvida.
 *
 * Para type=WEB e type=WIDGET não há arquivo para baixar: a [url] é carregada num WebView.
 */
data class ConfigItem(
    val mediaId: Long,
    val name: String,
    val type: String, // p.ex. VIDEO, WEB ou WIDGET
    val url: String,
    val checksum: String?,
    val fileSize: Long,
    val position: Int,
    val durationSeconds: Int,
    val widget: WidgetSpec? = null,
) {
    /**
     * Type matches are exact and case-sensitive; any type other than WEB or WIDGET, unknown ones
     * included, counts as having a file.
     */
    val isVideo: Boolean get() = type == "VIDEO"
    val isWeb: Boolean get() = type == "WEB"
    val isWidget: Boolean get() = type == "WIDGET"

    /** Mídia com arquivo a baixar em disco. */
    val hasFile: Boolean get() = !isWeb && !isWidget

    /** Item renderizado num WebView (página web ou widget). */
    val usesWebView: Boolean get() = isWeb || isWidget
}
