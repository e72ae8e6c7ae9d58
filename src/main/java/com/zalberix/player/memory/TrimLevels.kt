package com.zalberix.player.memory

import android.content.ComponentCallbacks2

/**
 * Trim-memory callback levels and the threshold from which resources should be released.
 */
object TrimLevels {
    const val RUNNING_LOW = ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
    const val RUNNING_CRITICAL = ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
    const val UI_HIDDEN = ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN

    /**
     * This is true for RUNNING_LOW and every higher level, which includes RUNNING_CRITICAL and
     * UI_HIDDEN.
     */
    fun shouldRelease(level: Int): Boolean = level >= RUNNING_LOW
}
