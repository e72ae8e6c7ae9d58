/*
 * Pairing code returned by init-pairing, with its expiry as text.
 */
package com.zalberix.player.data.remote.dto

data class InitPairingResponse(
    val code: String,
    val expiresAt: String,
)
