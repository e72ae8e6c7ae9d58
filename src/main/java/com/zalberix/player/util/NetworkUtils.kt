package com.zalberix.player.util

import java.net.Inet4Address
import java.net.NetworkInterface
import javax.inject.Inject

class NetworkUtils @Inject constructor() {
    /** The first IPv4 address of an active, non-loopback interface, or null. */
    fun localIpAddress(): String? = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress
    }.getOrNull()
}
