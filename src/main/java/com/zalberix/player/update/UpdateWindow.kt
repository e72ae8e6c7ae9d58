package com.zalberix.player.update

/** Pure "can we install now?" decision. */
object UpdateWindow {

    /**
     * @param window  "HH:MM-HH:MM" (local clock) or null/blank for "anytime"
     * @param minuteOfDay 0..1439 local
     * An invalid window fails open — never lock out installs over bad config.
     */
    fun isOpen(window: String?, minuteOfDay: Int): Boolean {
        val parsed = parse(window) ?: return true
        val (start, end) = parsed
        // End is exclusive. When start > end the window wraps past midnight: "22:00-06:00" is
        // 1320..360, so minute 1410 (23:30) is open and minute 360 is closed.
        return if (start <= end) minuteOfDay in start until end else minuteOfDay >= start || minuteOfDay < end
    }

    fun parse(window: String?): Pair<Int, Int>? {
        if (window.isNullOrBlank()) return null
        val parts = window.trim().split("-")
        if (parts.size != 2) return null
        val start = minutes(parts[0]) ?: return null
        val end = minutes(parts[1]) ?: return null
        return start to end
    }

    private fun minutes(text: String): Int? {
        val match = Regex("""^\s*(\d{1,2}):(\d{2})\s*$""").matchEntire(text) ?: return null
        val h = match.groupValues[1].toInt()
        val m = match.groupValues[2].toInt()
        if (h !in 0..23 || m !in 0..59) return null
        // For example, "7:05" gives 425. One-digit hours pass, but minutes need two digits.
        return h * 60 + m
    }
}
