package com.zalberix.player.widget

/**
 * Builds a widget's HTML document from a template by filling in its CSS and JS
 * placeholders. The START marker is appended right after the injected JS.
 */
object WidgetTemplate {
    const val CSS = "/*__CSS__*/"
    const val JS = "/*__JS__*/"
    const val START = "/*__START__*/"

    /**
     * CSS goes in first, so any JS marker inside css also receives the script and START.
     */
    fun assemble(html: String, css: String, js: String): String =
        html.replace(CSS, css).replace(JS, js + "\n" + START)
}
