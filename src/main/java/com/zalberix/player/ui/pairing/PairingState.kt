package com.zalberix.player.ui.pairing

/**
 * Sealed so a when over the state covers every case; Idle, Paired and Expired carry no data and
 * are single shared instances.
 */
sealed class PairingState {
    /** No code requested yet.  */
    object Idle : PairingState()

    /** A request to the server is in progress.  */
    data class Loading(val hint: String = "Connecting to server…") : PairingState()

    /** Code obtained; valid until [expiresAtMs].  */
    data class ShowCode(val code: String, val expiresAtMs: Long) : PairingState()

    /** Pairing completed.  */
    object Paired : PairingState()

    /** Code expired.  */
    object Expired : PairingState()

    /** Pairing failed with the given message.  */
    data class Error(val message: String) : PairingState()
}
