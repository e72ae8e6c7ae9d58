/*
 * Holds a device's status; its flags match only the exact strings "ACTIVE" and "PENDING".
 */
package com.zalberix.player.data

data class PlayerStatus(val deviceId: Long, val status: String, val activationCode: String?, val deviceName: String?, val pairingUrl: String? = null) {
    val isActive get() = status == "ACTIVE"
    val isPending get() = status == "PENDING"
}
