package com.zalberix.stub

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import io.moquette.broker.security.IAuthorizatorPolicy
import io.moquette.broker.subscriptions.Topic
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import java.net.ServerSocket
import java.util.Properties

/*
 * Stand-in server (stubs/): the MQTT side of the backend. A real broker (Moquette) on localhost that
 * admits the credentials the stub hands out in heartbeats and lets each device read only its own
 * command topic, where the stub publishes the operator's commands.
 */
class StubBroker(private val passwords: (String) -> String?) : AutoCloseable {
    val port: Int = ServerSocket(0).use { it.localPort }
    val url = "tcp://127.0.0.1:$port"
    private val server = Server()

    init {
        val props = Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", port.toString())
            setProperty("websocket_port", "disabled")
            setProperty("allow_anonymous", "false")
            setProperty("persistence_enabled", "false")
        }
        val authenticator = IAuthenticator { _, username, password ->
            username != null && password != null && passwords(username) == String(password)
        }
        val policy = object : IAuthorizatorPolicy {
            override fun canWrite(topic: Topic, user: String?, client: String?) = false
            override fun canRead(topic: Topic, user: String?, client: String?) = topic.toString() == topicFor(user ?: "")
        }
        server.startServer(MemoryConfig(props), emptyList(), null, authenticator, policy)
    }

    /** Publishes [json] on [deviceId]'s command topic, as the panel does. */
    fun publish(deviceId: String, json: String) {
        val message = MqttMessageBuilders.publish().topicName(topicFor(deviceId)).retained(false)
            .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(json.toByteArray())).build()
        server.internalPublish(message, "stub-panel")
    }

    /** Devices connected now, by client id. */
    fun connectedClients(): Int = server.listConnectedClients().size

    override fun close() = server.stopServer()

    companion object {
        fun topicFor(deviceId: String) = "devices/$deviceId/commands"
    }
}
