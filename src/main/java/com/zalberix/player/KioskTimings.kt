package com.zalberix.player

/** Tick interval for alerts. */
private const val ALERT_TICK_MS = 1_000L

/** Delay after which the diagnostics dialog is dismissed. */
internal const val DIAGNOSTICS_AUTO_CLOSE_MS = 90_000L
