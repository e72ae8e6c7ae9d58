package com.zalberix.player.service

import android.util.Log
import com.zalberix.player.data.remote.SignageApiService
import com.zalberix.player.data.remote.dto.HeartbeatRequest
import com.zalberix.player.util.ClockSync
import com.zalberix.player.util.NetworkUtils
import com.zalberix.player.util.SecurePrefs
import com.zalberix.player.util.StorageMetrics
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Sends a heartbeat every 30 seconds.
 * When MQTT credentials change or are newly received, triggers an MQTT reconnect.
 */
@Singleton
class HeartbeatManager @Inject constructor(
    private val api: SignageApiService,
    private val networkUtils: NetworkUtils,
    private val storageMetrics: StorageMetrics,
    private val securePrefs: SecurePrefs,
    private val mqttManager: MqttManager,
    private val clockSync: ClockSync,
) {
    companion object {
        private const val TAG = "HeartbeatManager"
        private const val INTERVAL_MS = 30_000L
    }

    private var job: Job? = null
    private var mqttCredsScope: CoroutineScope? = null

    fun start(scope: CoroutineScope) {
        mqttCredsScope = scope
        // Cancelling any earlier job first means a repeated start leaves one heartbeat loop
        // running, in the newest scope.
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                // runCatching keeps a failed request or a thrown error in beat from ending the
                // loop, so the next beat still runs on schedule.
                runCatching { beat(scope) }.onFailure { Log.w(TAG, "Heartbeat failed: ${it.message}") }
                // The wait starts after beat returns, so beats are spaced 30 seconds plus the
                // request time apart.
                delay(INTERVAL_MS)
            }
        }
        Log.d(TAG, "Heartbeat loop started")
    }

    fun stop() {
        // Only the loop is cancelled; an MQTT connection opened by an earlier beat is left as it
        // is.
        job?.cancel()
        job = null
        Log.d(TAG, "Heartbeat loop stopped")
    }

    private suspend fun beat(scope: CoroutineScope) {
        // t0 and deviceMs bracket the request, so each clock sample carries the device send time,
        // the device receive time and the server time.
        val t0 = System.currentTimeMillis()
        val response = api.heartbeat(
            HeartbeatRequest(
                ipAddress = networkUtils.localIpAddress(),
                appVersion = "1.0.0",
                storageUsedMb = storageMetrics.usedMb(),
            )
        )
        val deviceMs = System.currentTimeMillis()
        if (response.success) {
            Log.d(TAG, "Heartbeat ok — serverTime=${response.data?.serverTime}")

            // Parse the server timestamp and record a clock sync sample
            val serverTimeStr = response.data?.serverTime
            if (serverTimeStr != null) {
                // An unparsable server timestamp is dropped quietly, and no clock sample is
                // recorded for that beat.
                runCatching {
                    Instant.parse(serverTimeStr).toEpochMilli()
                }.onSuccess { serverMs ->
                    clockSync.recordSample(t0, deviceMs, serverMs)
                }
            }

            // With a stored username "a" and a response with username "a", the same password and a
            // blank url, nothing changes. A non-blank url that differs from the stored one
            // triggers the update. A blank username skips the whole block.
            val mqtt = response.data?.mqtt
            // Reconnect MQTT if credentials have changed or are newly received;
            // a blank broker URL keeps the stored one
            if (!mqtt?.username.isNullOrBlank() &&
                (securePrefs.mqttUsername != mqtt!!.username ||
                        securePrefs.mqttPassword != mqtt.password ||
                        (!mqtt.url.isNullOrBlank() && securePrefs.mqttBrokerUrl != mqtt.url))
            ) {
                securePrefs.mqttUsername  = mqtt.username
                securePrefs.mqttPassword  = mqtt.password
                if (!mqtt.url.isNullOrBlank()) securePrefs.mqttBrokerUrl = mqtt.url
                Log.i(TAG, "MQTT config updated (broker=${mqtt.url}) — reconnecting")
                // The old connection is dropped before connect is started in the scope that start
                // passed in.
                mqttManager.disconnect()
                mqttManager.connect(scope)
            }
        } else {
            // A false success changes no stored value, and the loop carries on.
            Log.w(TAG, "Heartbeat returned success=false")
        }
    }
}
