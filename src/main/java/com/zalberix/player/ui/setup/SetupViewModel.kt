/*
 * Runs device pairing for the player setup screen and publishes each step as a SetupState through
 * a StateFlow. startPairing asks the server for a pairing code, shows it, then startPolling checks
 * the pairing status every 3 seconds until it sees "paired" with a readable token or "expired". On
 * success the server URL, bearer token and device id are saved to SecurePrefs, and a background
 * heartbeat call tries to store MQTT credentials. The pairing code ties the init and poll calls
 * together, and pollingJob makes sure only one poll loop runs at a time.
 */
package com.zalberix.player.ui.setup

import android.util.Base64

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zalberix.player.util.SecurePrefs

import dagger.hilt.android.lifecycle.HiltViewModel

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

@HiltViewModel
class SetupViewModel @Inject constructor(
    private val securePrefs: SecurePrefs
) : ViewModel() {

    /**
     * Starts as Idle, then moves through Loading, then CodeReady or Error, and ends at Success or
     * Expired; the UI only reads it through state.
     */
    private val _state = MutableStateFlow<SetupState>(SetupState.Idle)
    val state: StateFlow<SetupState> = _state
    /**
     * Holds the current poll loop so that retry, onCleared and a new startPolling call can cancel
     * it before another loop starts.
     */
    private var pollingJob: Job? = null

    /**
     * All three calls share this client, with 30 second limits on connecting, reading and writing;
     * CLEARTEXT in the specs lets a plain http server URL connect as well.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
        .build()

    /**
     * Read again on every access, so a URL saved in SecurePrefs takes over from the built-in
     * default at once.
     */
    private val serverUrl: String get() = securePrefs.serverUrl ?: "https://app.player.example"

    // ── Public API ────────────────────────────────────────────────────────────

    fun startPairing() {
        // Server URL from the saved setting (default built in) — no user input needed
        _state.value = SetupState.Loading

        viewModelScope.launch {
            val result = callInitPairing()
            if (result.isSuccess) {
                val (code, expiresAt) = result.getOrThrow()
                _state.value = SetupState.CodeReady(code, expiresAt)
                // Polling starts only after CodeReady is published, so the UI already has the code
                // to show while the first poll waits.
                startPolling(code)
            } else {
                _state.value = SetupState.Error(result.exceptionOrNull()?.message ?: "Could not connect to server")
            }
        }
    }

    fun retry() {
        // Stops the old poll loop first so the old and new codes are never polled at the same
        // time.
        pollingJob?.cancel()
        startPairing()
    }

    override fun onCleared() {
        super.onCleared()
        pollingJob?.cancel()
    }

    // ── Internals ─────────────────────────────────────────────────────────────

    private fun startPolling(code: String) {
        // Cancelling here also guards against repeated calls that do not go through retry.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            // The first poll waits 3 seconds after the code appears, the same gap used between
            // later polls.
            delay(3_000)
            while (true) {
                val result = callPollPairing(code)
                if (result.isSuccess) {
                    val poll = result.getOrThrow()
                    when (poll.status) {
                        "paired" -> {
                            val token = poll.token
                            // The device id is taken from the token's "sub" claim, so a token that
                            // cannot be decoded counts as not paired yet.
                            val deviceId = token?.let { extractDeviceId(it) }
                            // Without a usable token, keep polling
                            if (token != null && deviceId != null) {
                                // Save to secure prefs — user never sees these
                                securePrefs.setServerUrl(serverUrl)
                                securePrefs.setBearerToken(token)
                                securePrefs.setDeviceId(deviceId)
                                _state.value = SetupState.Success
                                // Fetch MQTT credentials in background
                                launch(Dispatchers.IO) { fetchMqttCredentials(token) }
                                break
                            }
                        }
                        "expired" -> {
                            _state.value = SetupState.Expired
                            break
                        }
                        // Any other status — wait and poll again
                    }
                }
                // Reached after failed requests, unknown statuses and "paired" without a usable
                // token, so the loop keeps running until success, expiry or cancellation.
                delay(3_000)
            }
        }
    }

    private suspend fun callInitPairing(): Result<Pair<String, Long>> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().also { it.put("appVersion", "1.0.0") }.toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url("$serverUrl/api/v1/devices/init-pairing")
                .post(body).build()
            val resp = http.newCall(req).execute()
            if (resp.isSuccessful) {
                // An empty body parses as "{}", which has no code and so ends in the "No pairing
                // code" failure.
                val json = JSONObject(resp.body?.string() ?: "{}")
                // Accepts both a response wrapped in "data" and a flat one.
                val data = json.optJSONObject("data") ?: json
                val code = data.optString("code").takeIf { it.isNotBlank() }
                    ?: return@withContext Result.failure(Exception("No pairing code in response"))
                // The expiry is worked out on the device as now plus 600,000 ms (10 minutes), not
                // read from the server.
                Result.success(Pair(code, System.currentTimeMillis() + 10 * 60 * 1_000))
            } else {
                // The status code can still be read after close, so the message below is built
                // from it.
                resp.close()
                val msg = when (resp.code) {
                    404 -> "Pairing endpoint not found — update the server"
                    403 -> "Server rejected pairing request"
                    else -> "Server returned HTTP ${resp.code}"
                }
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            // Adds the exception class to the message, for example "[UnknownHostException] ...",
            // which startPairing then shows in Error.
            Result.failure(Exception("[${e.javaClass.simpleName}] ${e.message}"))
        }
    }

    private suspend fun callPollPairing(code: String): Result<PollResult> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$serverUrl/api/v1/devices/pairing-poll/$code")
                .get().build()
            val resp = http.newCall(req).execute()
            if (resp.isSuccessful) {
                val json = JSONObject(resp.body?.string() ?: "{}")
                val data = json.optJSONObject("data") ?: json
                Result.success(
                    PollResult(
                        status    = data.optString("status", "pending"),
                        token     = data.optString("token").takeIf { it.isNotBlank() },
                        deviceId  = data.optString("deviceId").takeIf { it.isNotBlank() }
                    )
                )
            } else {
                resp.close()
                Result.failure(Exception("Poll HTTP ${resp.code}"))
            }
        } catch (e: Exception) {
            // Network errors come back as failures, which the poll loop skips before waiting
            // again.
            Result.failure(e)
        }
    }

    /**
     * After pairing, fetch MQTT credentials from the heartbeat endpoint
     * (returns an mqtt field). Failure is non-fatal.
     */
    fun fetchMqttCredentials(token: String) {
        try {
            // A fixed body: the same app version as init-pairing and zero storage used.
            val body = """{"appVersion":"1.0.0","storageUsedMb":0}"""
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url("${serverUrl.trimEnd('/')}/api/v1/devices/heartbeat")
                .post(body)
                .header("Authorization", "Bearer $token")
                .build()
            val resp = http.newCall(req).execute()
            if (resp.isSuccessful) {
                val json = JSONObject(resp.body?.string() ?: "{}")
                val data = json.optJSONObject("data") ?: json
                // Each field is saved only when it is present and not blank, so a missing field
                // leaves any stored value as it is.
                data.optJSONObject("mqtt")?.let { mqtt ->
                    mqtt.optString("username").takeIf { it.isNotBlank() }
                        ?.let { securePrefs.setMqttUsername(it) }
                    mqtt.optString("password").takeIf { it.isNotBlank() }
                        ?.let { securePrefs.setMqttPassword(it) }
                }
            } else resp.close()
        } catch (_: Exception) {
            // Non-fatal
        }
    }

    /**
     * Treats the token as three dot-separated parts, maps the base64url characters of the middle
     * part to standard Base64, decodes it to JSON and returns its "sub"; any other part count, bad
     * encoding or a blank sub gives null.
     */
    private fun extractDeviceId(token: String): String? {
        return try {
            val parts = token.split(".")
            if (parts.size != 3) return null
            val base64 = parts[1].replace('-', '+').replace('_', '/')
            String(Base64.decode(base64, Base64.NO_WRAP), Charsets.UTF_8)
                .let { JSONObject(it).optString("sub").takeIf { s -> s.isNotBlank() } }
        } catch (_: Exception) { null }
    }

    /**
     * Parsed from one poll response; status may be "paired", "expired" or anything else.
     */
    private data class PollResult(val status: String, val token: String?, val deviceId: String?)
}
