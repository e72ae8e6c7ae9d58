package com.zalberix.player.update

/**
 * Ponte entre o `token` que chega no heartbeat e o pedido de verificação
 * imediata.
 *
 * Ignora tokens 0 ou negativos e tokens já tratados. Grava o token novo ANTES
 * de pedir a verificação.
 */
class UpdateRequestTrigger(
    private val lastHandled: () -> Long,
    private val remember: (Long) -> Unit,
    private val request: () -> Unit
) {
    fun onHeartbeat(token: Long) {
        // Tokens must be positive and different from the last handled one.
        if (token <= 0 || token == lastHandled()) return
        // Saving the token first means a repeated heartbeat carrying it never triggers a second
        // check.
        remember(token)
        request()
    }
}
