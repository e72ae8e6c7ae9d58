/*
 * Pairing request body; deviceName is optional and defaults to null.
 */
package com.zalberix.player.data.remote.dto

data class InitPairingRequest(
    val deviceName: String? = null,
)
