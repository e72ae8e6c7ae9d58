/*
 * Runs the device pairing screen: it renders each state emitted by SetupViewModel, or skips
 * straight to the player when SecurePrefs reports the device as already configured. onCreate
 * collects the view model's state flow and hands each state to a show method that switches which
 * views are visible. Only CodeReady starts the countdown job, and the loading, expired and error
 * views cancel it. Success and the configured shortcut both go through navigateToPlayer.
 */
package com.zalberix.player.ui.setup

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zalberix.player.R
import com.zalberix.player.databinding.ActivitySetupBinding
import com.zalberix.player.service.SignagePlayerService
import com.zalberix.player.ui.player.PlayerActivity
import com.zalberix.player.util.SecurePrefs
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint
class SetupActivity : Hilt_SetupActivity() {

    private val viewModel: SetupViewModel by viewModels()
    private lateinit var binding: ActivitySetupBinding
    /**
     * Holds the running countdown coroutine so a new code, a state change or destroy can cancel
     * the previous one. It stays null until the first code is shown.
     */
    private var countdownJob: Job? = null

    @Inject
    lateinit var securePrefs: SecurePrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If already configured, go straight to player
        if (securePrefs.isConfigured) {
            navigateToPlayer()
            // Returning before inflation leaves binding uninitialised, so none of the view code
            // below may run on this path.
            return
        }

        binding = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The button only asks the view model to retry, and the resulting states come back through
        // the collector.
        binding.btnRetry.setOnClickListener {
            viewModel.retry()
        }

        // Idle leaves the views as they are.
        lifecycleScope.launch {
            viewModel.state.collect { state ->
                when (state) {
                    is SetupState.Idle -> Unit
                    is SetupState.Loading -> showLoading()
                    is SetupState.CodeReady -> showCode(state.code, state.expiresAtMs)
                    is SetupState.Success -> navigateToPlayer()
                    is SetupState.Expired -> showExpired()
                    is SetupState.Error -> showError(state.message)
                }
            }
        }

        viewModel.startPairing()
    }

    override fun onDestroy() {
        super.onDestroy()
        countdownJob?.cancel()
    }

    private fun showLoading() {
        countdownJob?.cancel()
        binding.apply {
            progressBar.visibility = View.VISIBLE
            layoutCode.visibility = View.GONE
            tvStatus.text = getString(R.string.pairing_connecting)
            tvStatus.visibility = View.VISIBLE
            tvError.visibility = View.GONE
            btnRetry.visibility = View.GONE
        }
    }

    private fun showCode(code: String, expiresAtMs: Long) {
        binding.apply {
            progressBar.visibility = View.GONE
            layoutCode.visibility = View.VISIBLE
            tvCode.text = code
            tvStatus.visibility = View.GONE
            tvError.visibility = View.GONE
            btnRetry.visibility = View.GONE
        }
        // startCountdown cancels any earlier job itself, so showing a new code never leaves two
        // countdowns running.
        startCountdown(expiresAtMs)
    }

    private fun showExpired() {
        countdownJob?.cancel()
        binding.apply {
            progressBar.visibility = View.GONE
            layoutCode.visibility = View.GONE
            tvStatus.visibility = View.GONE
            tvError.text = getString(R.string.pairing_expired)
            tvError.visibility = View.VISIBLE
            // The expired and error views share one retry handler and differ only in the button
            // label.
            btnRetry.text = getString(R.string.btn_new_code)
            btnRetry.visibility = View.VISIBLE
        }
    }

    private fun showError(message: String) {
        countdownJob?.cancel()
        binding.apply {
            progressBar.visibility = View.GONE
            layoutCode.visibility = View.GONE
            tvStatus.visibility = View.GONE
            tvError.text = message
            tvError.visibility = View.VISIBLE
            btnRetry.text = getString(R.string.btn_retry)
            btnRetry.visibility = View.VISIBLE
        }
    }

    // Updates the remaining time once per second until the code expires
    private fun startCountdown(expiresAtMs: Long) {
        countdownJob?.cancel()
        countdownJob = lifecycleScope.launch {
            while (true) {
                val remainingMs = expiresAtMs - System.currentTimeMillis()
                // The loop stops at expiry, and the last text stays on screen. Switching to the
                // expired view is left to the Expired state from the view model.
                if (remainingMs <= 0) break
                val minutes = remainingMs / 60_000
                // Integer division rounds down: with 125_500 ms remaining, minutes is 2 and
                // seconds is 5_500 / 1_000 = 5, so the label shows 2 minutes and 5 seconds.
                val seconds = (remainingMs % 60_000) / 1_000
                binding.tvExpiry.text = getString(R.string.pairing_expires_in, minutes, seconds)
                delay(1_000)
            }
        }
    }

    private fun navigateToPlayer() {
        // The foreground service starts before the player opens. finish() then takes this screen
        // off the back stack, and the resulting destroy cancels any countdown still running.
        ContextCompat.startForegroundService(
            this,
            Intent(this, SignagePlayerService::class.java)
        )
        startActivity(Intent(this, PlayerActivity::class.java))
        finish()
    }
}
