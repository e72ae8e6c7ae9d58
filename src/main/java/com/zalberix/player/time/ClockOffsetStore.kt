package com.zalberix.player.time

/** Where the trusted clock keeps its offset from the device clock across restarts. */
interface ClockOffsetStore {
    /** Server time minus device wall-clock time, in milliseconds. */
    var clockOffsetMs: Long
}
