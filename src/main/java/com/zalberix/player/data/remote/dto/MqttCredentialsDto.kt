/*
 * Holds four connection settings, each nullable, so any of them may be missing.
 */
package com.zalberix.player.data.remote.dto

data class MqttCredentialsDto(
    val url: String?,
    val wsUrl: String?,
    val username: String?,
    val password: String?
)
