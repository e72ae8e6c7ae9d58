package com.zalberix.player.data

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

/** TLS set-up shared by the player's HTTP clients: the platform's trust store, modern and
 *  compatible TLS, and plain http for servers on the local network. */
object TlsTrust {
    fun apply(builder: OkHttpClient.Builder): OkHttpClient.Builder =
        builder.connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
}
