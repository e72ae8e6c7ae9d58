package com.zalberix.player.widget

/** Source of the widget web app's template (html+css+js inlined). */
interface WidgetAssets {
    fun template(): String
}
