/*
 * connect() runs on an IO coroutine under the manager's lock. It gives up when already connected
 * or when the broker URL or device id is missing; otherwise it drops any old client, builds a new
 * Paho client and waits for it to connect. The callback subscribes on each connect, passes each
 * payload through parse and emits the resulting MqttCommand on commands. client holds the
 * connected instance and is set only after a successful connect; disconnect() clears it.
 */
package com.zalberix.player.service

import android.util.Log
import com.zalberix.player.util.SecurePrefs
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * The signage player's MQTT link: connects to the broker saved in [SecurePrefs] with the stored
 * credentials, subscribes to this device's command topic and emits every command on [commands].
 */
@Singleton
class MqttManager @Inject constructor(private val securePrefs: SecurePrefs) {

    /**
     * No replay and 32 extra slots: with no collector an emitted command is lost, and when the
     * buffer is full tryEmit drops it.
     */
    private val _commands = MutableSharedFlow<MqttCommand>(extraBufferCapacity = 32)
    val commands: SharedFlow<MqttCommand> = _commands

    @Volatile
    private var client: MqttAsyncClient? = null

    /** Connects in [scope] unless already connected; without a broker URL or device id nothing happens. */
    fun connect(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            // Locks on the manager, so two connect calls cannot both build clients at once.
            synchronized(this@MqttManager) {
                if (client?.isConnected == true) return@launch
                val broker = securePrefs.mqttBrokerUrl ?: return@launch
                val topic = topicFor(securePrefs.deviceId ?: return@launch)
                // Releases a client that is no longer connected before it is replaced.
                disconnect()
                // Uses a fresh random client id and in-memory persistence each time, so nothing
                // carries over to a new connect.
                val mqtt = MqttAsyncClient(broker, MqttAsyncClient.generateClientId(), MemoryPersistence())
                mqtt.setCallback(object : MqttCallbackExtended {
                    // Also after an automatic reconnect, since the session is clean.
                    override fun connectComplete(reconnect: Boolean, serverURI: String) {
                        // QoS 1: the broker delivers each command at least once, so a command may
                        // arrive twice.
                        mqtt.subscribe(topic, 1)
                    }

                    override fun connectionLost(cause: Throwable?) {
                        Log.w(TAG, "MQTT connection lost: ${cause?.message}")
                    }

                    override fun messageArrived(topic: String, message: MqttMessage) {
                        // Unparsable or unknown messages are only logged; the result of tryEmit is
                        // not checked.
                        parse(String(message.payload, Charsets.UTF_8))?.let { _commands.tryEmit(it) }
                            ?: Log.w(TAG, "Ignored MQTT message on $topic")
                    }

                    override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit
                })
                val options = MqttConnectOptions().apply {
                    isAutomaticReconnect = true
                    isCleanSession = true
                    securePrefs.mqttUsername?.let { userName = it }
                    securePrefs.mqttPassword?.let { password = it.toCharArray() }
                }
                try {
                    // Blocks this IO thread for up to 15 seconds; a timeout or a refusal throws
                    // and lands in the catch.
                    mqtt.connect(options).waitForCompletion(CONNECT_TIMEOUT_MS)
                    client = mqtt
                    Log.i(TAG, "MQTT connected to $broker, listening on $topic")
                } catch (e: Exception) {
                    Log.w(TAG, "MQTT connect to $broker failed: ${e.message}")
                    // close(true) forces the client closed; any error from closing is swallowed.
                    runCatching { mqtt.close(true) }
                }
            }
        }
    }

    /** Drops the connection without waiting for it to close (the heartbeat calls this on the main thread). */
    fun disconnect() {
        // Errors from disconnect are ignored, and client is cleared either way.
        client?.let { runCatching { it.disconnect() } }
        client = null
    }

    companion object {
        private const val TAG = "MqttManager"
        private const val CONNECT_TIMEOUT_MS = 15_000L

        /**
         * For example, device id abc listens on devices/abc/commands.
         */
        fun topicFor(deviceId: String) = "devices/$deviceId/commands"

        /** One command message, `{"type": "...", ...fields}`; null when malformed or of an unknown type. */
        fun parse(json: String): MqttCommand? = runCatching {
            val o = JSONObject(json)
            // A missing key and a JSON null both give null.
            fun longOrNull(key: String) = if (o.isNull(key)) null else o.getLong(key)
            // A missing type, or a required field that is absent or of the wrong kind, throws
            // inside runCatching and so yields null, just as an unknown type does.
            when (o.getString("type")) {
                "update_content" -> MqttCommand.UpdateContent(
                    layoutId = if (o.isNull("layoutId")) null else o.getString("layoutId"),
                    syncTimestamp = longOrNull("syncTimestamp"),
                    forceRefresh = o.optBoolean("forceRefresh"),
                    serverTime = longOrNull("serverTime"),
                    prefetch = o.optBoolean("prefetch"),
                )
                "restart" -> MqttCommand.Restart(o.optString("reason"))
                "clear_cache" -> MqttCommand.ClearCache
                "screenshot" -> MqttCommand.Screenshot(o.getString("requestId"))
                "display_message" -> MqttCommand.DisplayMessage(o.getString("text"), o.getLong("durationMs"))
                "emergency_broadcast" -> MqttCommand.EmergencyBroadcast(o.getString("text"), o.getInt("durationSecs"))
                "quick_play" -> MqttCommand.QuickPlay(
                    o.getString("layoutId"), o.getLong("durationSeconds"), o.optString("expiresAt"), longOrNull("syncTimestamp"),
                )
                "update_app" -> MqttCommand.UpdateApp(o.getString("url"), o.getString("version"))
                else -> null
            }
        }.getOrNull()
    }
}
