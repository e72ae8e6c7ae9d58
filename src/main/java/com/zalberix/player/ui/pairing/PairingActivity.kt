/*
 * Runs the device pairing screen. If secure prefs already report a configuration, the activity
 * goes straight to playback. Otherwise it inflates the layout, asks the view model to start
 * pairing against the resolved server URL, and renders each emitted PairingState by switching
 * which views are visible. Showing a code starts a once-per-second countdown coroutine held in
 * countdownJob, and loading, expiry, error and destroy each cancel it. A Paired state, like an
 * existing configuration, starts the player foreground service, opens the player screen and
 * finishes this activity.
 */
package com.zalberix.player.ui.pairing

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zalberix.player.databinding.ActivityPairingBinding
import com.zalberix.player.service.SignagePlayerService
import com.zalberix.player.ui.player.PlayerActivity
import com.zalberix.player.ui.setup.SetupActivity
import com.zalberix.player.util.SecurePrefs
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Shows a pairing code for this device with a countdown until the code expires
@AndroidEntryPoint
class PairingActivity : Hilt_PairingActivity() {

    /**
     * Set only after the configured check in onCreate, so the early-return path leaves it
     * uninitialized and the show methods must only run from the state collector started afterward.
     */
    private lateinit var binding: ActivityPairingBinding
    private val viewModel: PairingViewModel by viewModels()

    @Inject
    lateinit var securePrefs: SecurePrefs

    /**
     * Holds the one running countdown; it is cancelled or replaced before any other screen state
     * appears, so a stale loop cannot overwrite tvExpiry.
     */
    private var countdownJob: Job? = null

    /** The launch extra server_url, else the saved server, else the default. */
    private val serverUrl: String
        get() = intent.getStringExtra("server_url") ?: securePrefs.serverUrl ?: "https://app.signage.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If already paired, skip straight to player
        if (securePrefs.isConfigured) {
            // The return skips binding inflation and startPairing, so no pairing request is made
            // for a configured device.
            navigateToPlayer()
            return
        }

        binding = ActivityPairingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvManualSetup.setOnClickListener {
            startActivity(Intent(this, SetupActivity::class.java))
        }

        binding.btnRetry.setOnClickListener {
            // Uses the same serverUrl resolution as the first start, so a launch extra still takes
            // priority on retry.
            viewModel.refreshCode(serverUrl)
        }

        // collect state from viewmodel
        lifecycleScope.launch {
            // Launched in lifecycleScope, so collection ends when the activity is destroyed.
            viewModel.state.collect { state ->
                when (state) {
                    is PairingState.Idle -> Unit
                    is PairingState.Loading -> showLoading(state.hint)
                    is PairingState.ShowCode -> showCode(state.code, state.expiresAtMs)
                    is PairingState.Paired -> navigateToPlayer()
                    is PairingState.Expired -> showExpired()
                    is PairingState.Error -> showError(state.message)
                }
            }
        }

        // start pairing flow
        viewModel.startPairing(serverUrl)
    }

    override fun onDestroy() {
        super.onDestroy()
        countdownJob?.cancel()
    }

    private fun showLoading(hint: String) {
        countdownJob?.cancel()
        binding.progressBar.visibility = View.VISIBLE
        binding.tvStatus.text = hint
        binding.tvStatus.visibility = View.VISIBLE
        binding.layoutCode.visibility = View.GONE
        binding.tvError.visibility = View.GONE
        binding.btnRetry.visibility = View.GONE
    }

    private fun showCode(code: String, expiresAtMs: Long) {
        binding.progressBar.visibility = View.GONE
        binding.tvStatus.visibility = View.GONE
        binding.tvError.visibility = View.GONE
        binding.btnRetry.visibility = View.GONE

        binding.layoutCode.visibility = View.VISIBLE
        binding.progressPairing.visibility = View.VISIBLE
        binding.tvCode.text = code
        // Each new code restarts the countdown from its own expiry time instead of continuing the
        // previous one.
        startCountdown(expiresAtMs)
    }

    private fun showExpired() {
        countdownJob?.cancel()
        binding.progressBar.visibility = View.GONE
        binding.tvStatus.visibility = View.GONE
        binding.layoutCode.visibility = View.GONE
        binding.tvError.text = "Code expired — tap below to get a new one"
        binding.tvError.visibility = View.VISIBLE
        binding.btnRetry.text = "Get New Code"
        binding.btnRetry.visibility = View.VISIBLE
    }

    private fun showError(message: String) {
        countdownJob?.cancel()
        binding.progressBar.visibility = View.GONE
        binding.tvStatus.visibility = View.GONE
        binding.layoutCode.visibility = View.GONE
        binding.tvError.text = message
        binding.tvError.visibility = View.VISIBLE
        binding.btnRetry.text = "Retry"
        binding.btnRetry.visibility = View.VISIBLE
    }

    private fun startCountdown(expiresAtMs: Long) {
        countdownJob?.cancel()
        countdownJob = lifecycleScope.launch {
            while (true) {
                // The remaining time is recomputed from the wall clock on each pass, so drift in
                // delay does not accumulate; for example 125000 ms left gives 2 minutes and 5
                // seconds, shown as "Expires in 2:05".
                val remaining = expiresAtMs - System.currentTimeMillis()
                if (remaining <= 0) {
                    // Only the label changes here; the expired screen with the retry button
                    // appears only when the view model emits an Expired state.
                    binding.tvExpiry.text = "Expired"
                    break
                }
                val minutes = remaining / 60_000
                val seconds = (remaining % 60_000) / 1000
                binding.tvExpiry.text = "Expires in %d:%02d".format(minutes, seconds)
                // Seconds are truncated, so 999 ms left shows "0:00" for one tick before the next
                // pass writes "Expired".
                delay(1000)
            }
        }
    }

    private fun navigateToPlayer() {
        // The service is started before the player activity, and finish removes the pairing screen
        // from the back stack.
        ContextCompat.startForegroundService(
            this,
            Intent(this, SignagePlayerService::class.java)
        )
        startActivity(Intent(this, PlayerActivity::class.java))
        finish()
    }
}
