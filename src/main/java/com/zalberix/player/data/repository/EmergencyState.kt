/*
 * Emergency message text paired with how many seconds it stays shown.
 */
package com.zalberix.player.data.repository

data class EmergencyState(
    val text: String,
    val durationSecs: Int
)
