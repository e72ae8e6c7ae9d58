package com.zalberix.player

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper in simulated time ([stepMs] per round, each round a few real milliseconds
 * so the stub's and the app's I/O threads progress) until [condition] holds.
 */
fun idleUntil(timeoutMs: Long = 20_000, stepMs: Long = 50, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(5)
    }
}
