/*
 * Poll result: status is required; token and deviceId default to null when omitted.
 */
package com.zalberix.player.data.remote.dto

data class PairingPollResponse(
    val status: String,
    val token: String? = null,
    val deviceId: String? = null
)
