/*
 * Severity of a reported event; deduplication keys on level name plus message, so identical text
 * at different levels is kept separately.
 */
package com.zalberix.player.telemetry

enum class Level { INFO, WARN, ERROR }
