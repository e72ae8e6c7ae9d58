/*
 * Heartbeat body carrying the optional IP address, the app version and storage used in megabytes.
 */
package com.zalberix.player.data.remote.dto

data class HeartbeatRequest(
    val ipAddress: String?,
    val appVersion: String,
    val storageUsedMb: Long,
)
