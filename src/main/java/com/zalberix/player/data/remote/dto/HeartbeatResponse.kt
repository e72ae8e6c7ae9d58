/*
 * Heartbeat reply with server time; MQTT credentials are optional and default to null.
 */
package com.zalberix.player.data.remote.dto

data class HeartbeatResponse(
    val ok: Boolean,
    val serverTime: String,
    val mqtt: MqttCredentialsDto? = null,
)
