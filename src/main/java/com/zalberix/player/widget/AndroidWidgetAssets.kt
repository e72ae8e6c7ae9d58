package com.zalberix.player.widget

import android.content.Context

/**
 * Loads the widget template split across widget.{html,css,js},
 * assembles it into the document, and caches the finished
 * string — assets don't change within a run.
 */
class AndroidWidgetAssets(private val context: Context) : WidgetAssets {
    /**
     * Assets are read and assembled on the first template() call; later calls return the same
     * string. A missing asset throws from template().
     */
    private val built: String by lazy {
        WidgetTemplate.assemble(
            read("widget.html"),
            read("widget.css"),
            read("widget.js"),
        )
    }

    override fun template(): String = built

    private fun read(name: String): String =
        context.assets.open(name).use { it.bufferedReader().readText() }
}
