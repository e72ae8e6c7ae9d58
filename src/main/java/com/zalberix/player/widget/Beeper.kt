package com.zalberix.player.widget

/**
 * The one sound a widget may make: a short chime for call panels.
 * Android uses the tone generator.
 */
interface Beeper {
    /**
     * Called from LiveWidgetFeed.fetch after the snapshot is saved; a throw here escapes fetch.
     */
    fun beep()
}
