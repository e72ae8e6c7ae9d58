/*
 * Runs device pairing as a series of states published through a StateFlow. startPairing saves the
 * server URL, requests a code with retries, and ends in ShowCode or Error. A code hands off to
 * startPolling, whose loop is held in pollJob until the server reports paired or expired. On
 * paired it stores the token and device id in SecurePrefs before switching to Paired, then sends
 * one heartbeat. refreshCode, onCleared and startPolling each cancel the previous pollJob first.
 */
package com.zalberix.player.ui.pairing

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalberix.player.data.remote.SignageApiService
import com.zalberix.player.data.remote.dto.HeartbeatRequest
import com.zalberix.player.data.remote.dto.InitPairingRequest
import com.zalberix.player.util.SecurePrefs
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Orchestrates the device pairing flow:
 *  1. Request a pairing code from the server
 *  2. Poll every 3 s until paired or expired
 *  3. On paired: persist token + deviceId in SecurePrefs
 *
 *  - Retries init-pairing up to 3 times with linear backoff before erroring
 *  - Parses the ISO-8601 `expiresAt` returned by the backend
 *  - Throws when the server returns no pairing data
 */
@HiltViewModel
class PairingViewModel @Inject constructor(
    private val api: SignageApiService,
    private val securePrefs: SecurePrefs,
) : ViewModel() {

    /**
     * Starts at Idle. Every transition below replaces its value, and the UI reads it through
     * state.
     */
    private val _state = MutableStateFlow<PairingState>(PairingState.Idle)
    val state: StateFlow<PairingState> = _state.asStateFlow()

    /**
     * Null until the first code arrives. It is kept so that refreshCode, onCleared or a new
     * startPolling call can cancel the running loop.
     */
    private var pollJob: Job? = null

    // ── Public API ──────────────────────────────────────────────────────────

    /**
     * Start the pairing flow by contacting the server at [serverUrl].
     * Ignored while a code is already being requested or shown.
     */
    fun startPairing(serverUrl: String) {
        // Stops a second init and a second poll loop from running while a code is requested or
        // shown. Any other state allows a restart.
        if (_state.value is PairingState.Loading || _state.value is PairingState.ShowCode) return

        viewModelScope.launch {
            securePrefs.serverUrl = serverUrl.trimEnd('/')

            var lastError: Throwable? = null
            // Attempt 0 starts at once, attempt 1 waits 2000 ms and attempt 2 waits 4000 ms, so
            // there are at most 6 s of backoff in total.
            repeat(MAX_INIT_RETRIES) { attempt ->
                _state.value = PairingState.Loading(
                    if (attempt == 0) "Connecting to server…"
                    else "Retrying (${attempt + 1} of $MAX_INIT_RETRIES)…"
                )
                // Linear backoff between retries.
                if (attempt > 0) delay(RETRY_DELAY_MS * attempt)

                try {
                    val response = api.initPairing(InitPairingRequest())
                    // A missing body raises IllegalStateException, which the catch below treats
                    // like a network failure and retries.
                    val pairing = response.data ?: error("Server returned no pairing data")
                    val expiresAt = parseExpiresAt(pairing.expiresAt)
                    _state.value = PairingState.ShowCode(code = pairing.code, expiresAtMs = expiresAt)
                    startPolling(pairing.code)
                    // Leaves the whole coroutine, skipping the remaining attempts and the Error
                    // state.
                    return@launch
                } catch (t: Throwable) {
                    Log.e(TAG, "init-pairing attempt ${attempt + 1} failed: ${t.message}")
                    lastError = t
                }
            }
            // Reached only when every attempt threw. lastError holds the most recent failure.
            _state.value = PairingState.Error(friendlyError(lastError))
        }
    }

    /** Cancels polling and restarts the pairing flow. */
    fun refreshCode(serverUrl: String) {
        // Resetting to Idle gets past the guard in startPairing, which would otherwise ignore this
        // call while ShowCode is set.
        pollJob?.cancel()
        _state.value = PairingState.Idle
        startPairing(serverUrl)
    }

    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }

    // ── Private helpers ─────────────────────────────────────────────────────

    private fun startPolling(code: String) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The wait comes before each request, so the first check happens 3 s after the
                // code is shown.
                delay(POLL_INTERVAL_MS)
                try {
                    // continue skips straight to the next wait. Statuses other than paired or
                    // expired also just loop again.
                    val poll = api.pairingPoll(code).data ?: continue
                    when (poll.status) {
                        "paired" -> {
                            // A paired reply without a token or device id is treated as not yet
                            // paired and polled again.
                            val token = poll.token ?: continue
                            val deviceId = poll.deviceId ?: continue
                            // Credentials are saved before the state changes, so anything reacting
                            // to Paired finds them in SecurePrefs.
                            securePrefs.bearerToken = token
                            securePrefs.deviceId = deviceId
                            _state.value = PairingState.Paired
                            // Runs as a child of pollJob. Its failure is only logged and never
                            // changes the state.
                            launch(Dispatchers.IO) {
                                try {
                                    api.heartbeat(
                                        HeartbeatRequest(
                                            ipAddress = null,
                                            appVersion = "1.0.0",
                                            storageUsedMb = 0L,
                                        )
                                    )
                                } catch (e: Throwable) {
                                    Log.w(TAG, "Pre-pair heartbeat failed: ${e.message}")
                                }
                            }
                            return@launch
                        }
                        "expired" -> {
                            Log.i(TAG, "Pairing code expired — notifying UI")
                            _state.value = PairingState.Expired
                            return@launch
                        }
                    }
                } catch (t: Throwable) {
                    // A failed poll is logged and the loop waits and tries again. There is no
                    // retry limit here.
                    Log.w(TAG, "poll error: ${t.message}")
                }
            }
        }
    }

    /**
     * The first two patterns accept a literal Z, with or without milliseconds. The third accepts
     * an offset such as +02:00. UTC is the zone applied to the Z-literal patterns.
     */
    private fun parseExpiresAt(raw: String): Long {
        // Try each ISO-8601 pattern in turn, interpreted as UTC
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
        )
        for (fmt in formats) {
            try {
                val parsed = SimpleDateFormat(fmt, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(raw)
                // SimpleDateFormat.parse(String) throws ParseException when the text does not
                // match, which moves the loop to the next pattern.
                return parsed!!.time
            } catch (e: Throwable) { /* try next */ }
        }
        // Fall back to now + 10 min rather than crashing
        Log.w(TAG, "Could not parse expiresAt='$raw' — falling back to 10-min default")
        // The fallback is 10 × 60,000 = 600,000 ms from now.
        return System.currentTimeMillis() + DEFAULT_EXPIRY_MS
    }

    /**
     * Matches substrings of the message from top to bottom, and the first match wins. For example,
     * "Connection refused" hits the refused branch. Unmatched errors show the class name and the
     * message, such as "[IOException] …".
     */
    private fun friendlyError(t: Throwable?): String {
        if (t == null) return "Could not connect to server"
        val cls = t::class.java.simpleName
        val msg = t.message ?: ""
        return when {
            msg.contains("Unable to resolve host", ignoreCase = true) ->
                "Cannot reach server — check internet connection"
            msg.contains("timeout", ignoreCase = true) ->
                "Server took too long to respond — check your network"
            msg.contains("ECONNREFUSED", ignoreCase = true) ||
                msg.contains("refused", ignoreCase = true) ->
                "Server refused the connection — check server status"
            msg.contains("SSL", ignoreCase = true) ||
                msg.contains("certificate", ignoreCase = true) ||
                msg.contains("handshake", ignoreCase = true) ->
                "TLS/SSL error — check server certificate"
            msg.contains("Network is unreachable", ignoreCase = true) ||
                msg.contains("ENETUNREACH", ignoreCase = true) ->
                "Network unreachable — check Wi-Fi or mobile data"
            msg.contains("Permission denied", ignoreCase = true) ->
                "Network blocked — enable mobile data for this app in Settings"
            else -> "[$cls] $msg"
        }
    }

    companion object {
        private const val TAG = "PairingViewModel"
        /**
         * Used both as the poll interval and as the delay before the first poll.
         */
        private const val POLL_INTERVAL_MS = 3_000L
        private const val MAX_INIT_RETRIES = 3
        private const val RETRY_DELAY_MS = 2_000L
        private const val DEFAULT_EXPIRY_MS = 10L * 60_000L
    }
}
