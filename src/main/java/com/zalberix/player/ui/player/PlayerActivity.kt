/*
 * Runs a full-screen player screen that keeps the display on, hides the system bars and can appear
 * over the lock screen. onCreate inflates the layout, configures the window, stacks a zone
 * container and an emergency overlay in the root frame, and then starts three collectors on the
 * view model's layout, emergency and screenshot flows. Each collector runs only while the screen
 * is at least STARTED and restarts when it returns to that state. Layout states choose the screen
 * orientation by comparing the layout's height and width, and then the zone container renders the
 * layout using the media cache repository.
 */
package com.zalberix.player.ui.player

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zalberix.player.data.repository.MediaCacheRepository
import com.zalberix.player.databinding.ActivityPlayerBinding
import com.zalberix.player.ui.player.emergency.EmergencyOverlayView
import com.zalberix.player.ui.player.zone.ZoneContainerView
import com.zalberix.player.util.ScreenshotManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Main player screen.
 */
@AndroidEntryPoint
class PlayerActivity : Hilt_PlayerActivity() {

    private lateinit var binding: ActivityPlayerBinding
    /**
     * The activity-scoped view model is kept across configuration changes, so flow state outlives
     * any recreation caused by an orientation request.
     */
    private val viewModel: PlayerViewModel by viewModels()

    /**
     * Hilt fills these fields during super.onCreate, before the observers that use them are
     * started.
     */
    @Inject lateinit var mediaCacheRepo: MediaCacheRepository
    @Inject lateinit var screenshotManager: ScreenshotManager

    private lateinit var emergencyOverlay: EmergencyOverlayView
    private lateinit var zoneContainer: ZoneContainerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupKioskMode()
        // Views must exist before the observers start, because the collectors dereference the
        // lateinit zoneContainer and emergencyOverlay fields.
        setupViews()
        observeLayoutState()
        observeEmergencyState()
        observeScreenshotRequests()
    }

    @Suppress("DEPRECATION")
    private fun setupKioskMode() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        // The attributes are copied, edited and assigned back, because the gravity change takes
        // effect only when the attributes are reassigned.
        val lp = window.attributes
        lp.gravity = android.view.Gravity.FILL
        window.attributes = lp

        // Show over lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and later use these activity methods; older versions fall back to the
            // equivalent window flags in the else branch.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // Hide system UI
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemBars()
    }

    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars only briefly, and they hide again without further calls.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars can reappear while the window lacks focus, so they are hidden again each time
        // focus returns.
        if (hasFocus) hideSystemBars()
    }

    private fun setupViews() {
        val fullFrame = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        zoneContainer = ZoneContainerView(this)
        binding.playerRoot.addView(zoneContainer, fullFrame)

        // The overlay is added after the zone container, so it sits above it in child order as
        // well as by elevation.
        emergencyOverlay = EmergencyOverlayView(this)
        emergencyOverlay.z = 999f  // Always on top
        binding.playerRoot.addView(emergencyOverlay, fullFrame)
    }

    private fun observeLayoutState() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.layoutState.collect { state ->
                    when (state) {
                        is LayoutState.Loading -> {
                            // Loading and NoContent both force landscape, so the first Ready state
                            // compares against landscape.
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        }
                        is LayoutState.Ready -> {
                            // This is the last requested value, not the device's measured
                            // rotation.
                            val currentOrientation = requestedOrientation
                            // For example, a layout 1080 wide and 1920 high gives portrait; equal
                            // width and height give landscape.
                            val desiredOrientation = if (state.layout.height > state.layout.width) {
                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            } else {
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            }
                            if (currentOrientation != desiredOrientation) {
                                // Rotate first, then render once the new orientation has been applied
                                requestedOrientation = desiredOrientation
                                binding.playerRoot.post { zoneContainer.render(state.layout, mediaCacheRepo) }
                            } else {
                                zoneContainer.render(state.layout, mediaCacheRepo)
                            }
                        }
                        is LayoutState.NoContent -> {
                            // Reset to landscape
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        }
                    }
                }
            }
        }
    }

    private fun observeEmergencyState() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Every emitted state calls show with its text and duration; this collector has no
                // branch that hides the overlay.
                viewModel.emergencyState.collect { state ->
                    emergencyOverlay.show(state.text, state.durationSecs)
                }
            }
        }
    }

    private fun observeScreenshotRequests() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each capture runs in its own child coroutine, so a slow capture does not delay
                // the next request; all captures are cancelled when the screen drops below
                // STARTED.
                viewModel.screenshotRequest.collect { requestId ->
                    launch { screenshotManager.capture(requestId, window) }
                }
            }
        }
    }
}
