/*
 * Converts a zone's percentage position and size into a pixel rectangle by rounding each edge
 * separately.
 */
package com.zalberix.player.data

/** Resolve a geometria percentual do editor em pixels físicos do painel. */
object ZoneGeometry {
    fun rect(zone: ConfigZone, screenWidth: Int, screenHeight: Int): PixelRect {
        val left = edge(zone.x, screenWidth)
        val right = edge(zone.x + zone.width, screenWidth)
        val top = edge(zone.y, screenHeight)
        val bottom = edge(zone.y + zone.height, screenHeight)
        // Zones that share a percentage edge get the same pixel edge; zero-size zones still get
        // one pixel.
        return PixelRect(left, top, (right - left).coerceAtLeast(1), (bottom - top).coerceAtLeast(1))
    }

    /**
     * For example, 33% of 1920 gives 633.6, which rounds to 634.
     */
    private fun edge(percent: Int, total: Int) = Math.round(percent * total / 100.0).toInt()
}
