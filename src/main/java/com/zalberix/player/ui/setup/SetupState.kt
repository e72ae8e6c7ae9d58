/*
 * States the pairing screen renders; CodeReady carries the code and its expiry as wall-clock
 * milliseconds.
 */
package com.zalberix.player.ui.setup

sealed class SetupState {
    object Idle : SetupState()
    object Loading : SetupState()
    data class CodeReady(val code: String, val expiresAtMs: Long) : SetupState()
    object Success : SetupState()
    object Expired : SetupState()
    data class Error(val message: String) : SetupState()
}
