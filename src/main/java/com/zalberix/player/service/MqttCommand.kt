package com.zalberix.player.service

/**
 * Commandes MQTT supportées
 */
sealed class MqttCommand {
    /** Mise à jour du contenu — optionnellement sur un layout spécifique */
    data class UpdateContent(
        val layoutId: String? = null,
        val syncTimestamp: Long? = null,
        val forceRefresh: Boolean = false,
        val serverTime: Long? = null,
        val prefetch: Boolean = false
    ) : MqttCommand()

    /** Redémarrage de l'application */
    data class Restart(val reason: String) : MqttCommand()

    /** Prendre un screenshot */
    data class Screenshot(val requestId: String) : MqttCommand()

    /** Affichage d'un message */
    data class DisplayMessage(val text: String, val durationMs: Long) : MqttCommand()

    /** Mise à jour de l'application */
    data class UpdateApp(val url: String, val version: String) : MqttCommand()

    /** Vider le cache */
    object ClearCache : MqttCommand()

    /** Broadcast d'urgence */
    data class EmergencyBroadcast(val text: String, val durationSecs: Int) : MqttCommand()

    /** Lecture rapide d'un layout (QuickPlay) */
    data class QuickPlay(
        val layoutId: String,
        val durationSeconds: Long,
        val expiresAt: String,
        val syncTimestamp: Long? = null
    ) : MqttCommand()
}
