package com.zalberix.player.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.lifecycle.lifecycleScope

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.zalberix.player.R
import com.zalberix.player.data.repository.ContentRepository
import com.zalberix.player.data.repository.EmergencyRepository
import com.zalberix.player.data.repository.EmergencyState
import com.zalberix.player.data.repository.MediaCacheRepository
import com.zalberix.player.data.repository.ScreenshotRepository
import com.zalberix.player.domain.usecase.ApkUpdateWorker
import com.zalberix.player.domain.usecase.FetchContentUseCase
import com.zalberix.player.ui.pairing.PairingActivity
import com.zalberix.player.ui.player.PlayerActivity
import com.zalberix.player.util.ClockSync

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Core foreground service.
 *
 * Lifecycle:
 *   START_STICKY           ← restarts if OS kills it
 *
 * Responsibilities:
 *  1. Display a foreground notification (required to survive background kills)
 *  2. Launch and keep alive the PlayerActivity
 *  3. Connect MQTT and route incoming commands
 *  4. Run periodic heartbeat
 *
 * When the network comes back, the network callback immediately re-fetches
 * content and asks MQTT to reconnect, so a player that missed an update while
 * offline catches up without manual intervention.
 */
@AndroidEntryPoint
class SignagePlayerService : Hilt_SignagePlayerService() {

    @Inject lateinit var mqttManager: MqttManager
    @Inject lateinit var heartbeatManager: HeartbeatManager
    @Inject lateinit var fetchContentUseCase: FetchContentUseCase
    @Inject lateinit var mediaCacheRepo: MediaCacheRepository
    @Inject lateinit var contentRepository: ContentRepository
    @Inject lateinit var screenshotRepository: ScreenshotRepository
    @Inject lateinit var emergencyRepository: EmergencyRepository
    @Inject lateinit var clockSync: ClockSync

    companion object {
        private const val NOTIFICATION_ID = 1001
        private const val WATCHDOG_INTERVAL_MS = 60_000L
        // Delay before the process exits after a restart command.
        private const val RESTART_DELAY_MS      = 2_000L
        // ── Content freshness ─────────────────────────────────────────────────
        // How often to proactively re-fetch the active layout.
        // This is MQTT's safety net: covers content changes that don't
        // trigger an MQTT publish.
        private const val CONTENT_POLL_INTERVAL_MS = 30_000L
        // ── Eager startup ─────────────────────────────────────────────────────────
        // Retry at 1 s intervals for up to 30 s so a TV installed without Wi-Fi
        // shows a photo the moment the network comes up, even if that happens
        // before the 30 s CONTENT_POLL_INTERVAL_MS tick.
        private const val EAGER_POLL_INTERVAL_MS  = 1_000L
        private const val EAGER_POLL_MAX_ATTEMPTS = 30
        // Minimum gap between post-reconnect fetches so rapid Wi-Fi flaps
        // (onLost → onAvailable within seconds) don't queue up multiple
        // concurrent network calls while the connection re-stabilises.
        private const val NETWORK_DEBOUNCE_MS = 5_000L

        private const val TAG = "SignagePlayerService"
    }

    // Tracks when the last post-reconnect fetch was triggered so rapid flapping
    // is debounced: a single "real" reconnect fires immediately, but a Wi-Fi
    // drop that re-establishes within 5 s won't cause redundant network calls.
    @Volatile private var lastNetworkRefreshMs = 0L

    // The QuickPlay now on screen, until its duration ends.
    private var quickPlayJob: Job? = null

    /**
     * Fires every time the OS marks a NET_CAPABILITY_INTERNET-capable network
     * as available — i.e. on every Wi-Fi / cellular reconnect.
     *
     * Two actions:
     *  1. Immediately call [FetchContentUseCase] so the latest layout is shown
     *     within seconds of Wi-Fi returning, without waiting for the next
     *     CONTENT_POLL_INTERVAL_MS tick.
     *  2. Ask [MqttManager] to reconnect right away.
     *
     * Room keeps the last-known content in cache during the offline window, so
     * the screen stays alive (no blank frame) the whole time.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            val now = System.currentTimeMillis()
            if (now - lastNetworkRefreshMs < NETWORK_DEBOUNCE_MS) return
            lastNetworkRefreshMs = now

            Log.i(TAG, "Network restored — triggering immediate content refresh + MQTT reconnect")

            // Both calls are scoped to lifecycleScope. The fetch is wrapped in
            // runCatching so a failure is only logged instead of crashing the scope.
            lifecycleScope.launch {
                runCatching { fetchContentUseCase.execute() }
                    .onFailure { e ->
                        Log.w(TAG, "Post-reconnect content fetch failed: ${e.message}")
                    }
            }
            mqttManager.connect(lifecycleScope)
        }

        override fun onLost(network: Network) {
            Log.w(TAG, "Network lost — player will serve from Room cache until connectivity returns")
        }
    }

    // ──────────────────────────── Lifecycle ─────────────────────────────────

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        startForeground(NOTIFICATION_ID, buildNotification())
        startPlayerActivity()

        lifecycleScope.launch {
            launch { heartbeatManager.start(lifecycleScope) }
            launch { mqttManager.connect(lifecycleScope) }
            launch { fetchContentUseCase.execute() } // cold-start content load
        }

        collectMqttCommands()
        // Periodic safety-net: catches any content change that didn't
        // come through an MQTT publish.
        startContentPoller()
        // Hypersonic Boot: aggressively retry content fetch in the first 30 s so a
        // TV connected before its first Wi-Fi credential is entered shows a photo
        // the moment the network comes up, not 30 s later.
        startEagerStartupPoller()
        // Watchdog: keeps PlayerActivity alive if the OS kills it (OOM kill,
        // user swipe, etc.) without waiting for an MQTT command to arrive.
        startActivityWatchdog()
        // Zero-Touch: react immediately to any network restore
        // — no polling needed, no user action needed.
        registerNetworkCallback()

        return START_STICKY  // Android recreates the service if it's killed
    }

    override fun onDestroy() {
        heartbeatManager.stop()
        mqttManager.disconnect()
        // Deregister the network callback so it doesn't leak past service death.
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            cm.unregisterNetworkCallback(networkCallback)
        } catch (_: Throwable) { /* already unregistered or never registered */ }
        super.onDestroy()
    }

    // No onBind — we never bind (bare service, not bound service)

    // ──────────────────────────── MQTT Commands ─────────────────────────────

    private fun collectMqttCommands() {
        lifecycleScope.launch {
            mqttManager.commands.collect { command ->
                when (command) {
                    is MqttCommand.UpdateContent -> {
                        // Trigger immediate fetch and re-resolution of scheduled layout
                        launch {
                            handleSynchronizedContentUpdate(command)
                        }
                    }
                    is MqttCommand.Restart       -> scheduleRelaunchAndExit()  // PendingIntent relaunch + exit
                    is MqttCommand.ClearCache    -> launch { mediaCacheRepo.clearAll() }

                    is MqttCommand.Screenshot -> {
                        // Hand the request id to ScreenshotRepository.
                        screenshotRepository.request(command.requestId)
                    }

                    is MqttCommand.DisplayMessage -> {
                        // Show the message for the requested duration.
                        // EmergencyState.durationSecs is in seconds, at least 1.
                        val secs = (command.durationMs / 1_000L).toInt().coerceAtLeast(1)
                        emergencyRepository.emit(EmergencyState(command.text, secs))
                    }

                    is MqttCommand.EmergencyBroadcast -> {
                        android.util.Log.w(
                            "SignagePlayerService",
                            "⚡ SHOWING EMERGENCY OVERLAY: \"${command.text}\" for ${command.durationSecs}s"
                        )
                        emergencyRepository.emit(EmergencyState(command.text, command.durationSecs))
                    }

                    is MqttCommand.QuickPlay -> {
                        launch {
                            handleQuickPlay(command)
                        }
                    }

                    is MqttCommand.UpdateApp -> {
                        // Offload the download → install pipeline to WorkManager.
                        android.util.Log.i(
                            "SignagePlayerService",
                            "Update-app received: v${command.version} from ${command.url}"
                        )
                        val request = OneTimeWorkRequestBuilder<ApkUpdateWorker>()
                            .setInputData(workDataOf(
                                "apk_url" to command.url,
                                "version" to command.version,
                            ))
                            .build()
                        // unique name prevents two downloads of the same version
                        // from running in parallel if the broker re-delivers the msg.
                        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                            "apk-update-${command.version}",
                            ExistingWorkPolicy.REPLACE,
                            request,
                        )

                    }
                }
            }
        }
    }

    private suspend fun handleSynchronizedContentUpdate(command: MqttCommand.UpdateContent) {
        // ✅ PREFETCH PATH: Download in background without display change
        if (command.prefetch) {
            val layoutId = command.layoutId
            if (layoutId != null) {
                android.util.Log.i("SignagePlayerService", "⬇️ PREFETCH: Caching layout $layoutId in background (no display change)")
                fetchContentUseCase.executeForPrefetch(layoutId)
                android.util.Log.i("SignagePlayerService", "✓ PREFETCH: Layout $layoutId ready for instant playback")
            }
            return  // ← Exit early: don't change display
        }

        // DISPLAY PATH: Full display update with sync timestamp logic
        if (command.syncTimestamp != null) {
            if (command.forceRefresh || command.layoutId == null) {
                // Schedule refresh: re-resolve the scheduled layout;
                // syncTimestamp is passed on to the fetch
                fetchContentUseCase.execute(activateAt = command.syncTimestamp, serverTime = command.serverTime)
            } else {
                // Explicit layout selection
                fetchContentUseCase.executeForLayout(
                    layoutId = command.layoutId,
                    activateAt = command.syncTimestamp,
                    serverTime = command.serverTime
                )
            }
        } else {
            // Standard update (no sync required)
            val isScheduleRefresh = command.forceRefresh || command.layoutId == null
            if (isScheduleRefresh) {
                // Re-resolve the scheduled layout
                fetchContentUseCase.execute(activateAt = null, serverTime = command.serverTime)
            } else {
                // Explicit layout
                fetchContentUseCase.executeForLayout(
                    layoutId = command.layoutId,
                    activateAt = null,
                    serverTime = command.serverTime
                )
            }
        }
    }

    /**
     * Handles an immediate QuickPlay command:
     *  1. Fetch the full layout DTO (bypass schedule check)
     *  2. If a syncTimestamp is present, wait until that absolute UTC moment
     *     before setting QuickPlay in ContentRepository
     *  3. Activate QuickPlay in ContentRepository
     *  4. After durationSeconds, clear QuickPlay → normal schedule resumes
     */
    private suspend fun handleQuickPlay(command: MqttCommand.QuickPlay) {
        android.util.Log.i(
            "SignagePlayerService",
            "QuickPlay: layoutId=${command.layoutId} duration=${command.durationSeconds}s"
        )
        // Step 1: fetch — bypasses schedule check
        val result = fetchContentUseCase.executeForQuickPlay(command.layoutId)
        result.onFailure { e ->
            android.util.Log.e("SignagePlayerService", "QuickPlay fetch failed: ${e.message}")
            return
        }
        val layoutDto = result.getOrNull() ?: run {
            android.util.Log.w("SignagePlayerService", "QuickPlay: layout ${command.layoutId} returned null — skipped")
            return
        }

        // Step 1.5: Honour syncTimestamp — wait until the absolute moment is reached
        val st = command.syncTimestamp
        if (st != null) {
            val delayMs = clockSync.toLocalTime(st) - System.currentTimeMillis()
            if (delayMs in 1..30_000) {
                android.util.Log.i("SignagePlayerService",
                    "⏱️ SYNC QUICKPLAY: Content ready — waiting ${delayMs}ms for sync moment")
                kotlinx.coroutines.delay(delayMs)
            } else if (delayMs > 30_000) {
                android.util.Log.w("SignagePlayerService",
                    "⚠️ SYNC QUICKPLAY: Timestamp ${delayMs}ms in future (>30s) — starting immediately")
            }
            // If delayMs <= 0: moment already passed (e.g. slow fetch) — start immediately
        }

        // Step 2: take over the screen; the QuickPlay it replaces stops, so its timer can't clear
        // this one early
        quickPlayJob?.cancel()
        quickPlayJob = kotlin.coroutines.coroutineContext[Job]
        contentRepository.setQuickPlay(layoutDto)

        // Step 3: wait exactly durationSeconds, then hand back to the scheduler
        kotlinx.coroutines.delay(command.durationSeconds * 1_000L)
        contentRepository.clearQuickPlay()
    }

    // ──────────────────────────── Network Watchdog ───────────────────────────

    /**
     * Registers a [ConnectivityManager.NetworkCallback] that fires immediately
     * whenever the device regains a connected, internet-capable network.
     *
     * The player doesn't know if the network dropped 3 seconds ago or
     * 3 hours ago — either way onAvailable fires when the OS declares
     * connectivity restored, so the next fetch happens at the first
     * available moment without any user action.
     */
    private fun registerNetworkCallback() {
        val cm = getSystemService(ConnectivityManager::class.java)
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching {
            cm.registerNetworkCallback(request, networkCallback)
        }.onFailure { e ->
            Log.e(TAG, "Failed to register network callback: ${e.message}")
        }
    }

    // ──────────────────────────── Fail-Safe Poller ──────────────────────────

    /**
     * Periodic content re-fetch as a fail-safe for edge cases.
     *
     * This is intentionally simple:
     * - Every CONTENT_POLL_INTERVAL_MS, call the same [FetchContentUseCase.execute]
     *   used on startup, without a syncTimestamp.
     * - Failures are only logged; the loop keeps running.
     *
     * This closes the gap when content changed without an MQTT publish, or the
     * player was disconnected from MQTT when an update was sent.
     */
    private fun startContentPoller() {
        lifecycleScope.launch {
            while (isActive) {
                delay(CONTENT_POLL_INTERVAL_MS)
                runCatching { fetchContentUseCase.execute() }
                    .onFailure { e ->
                        Log.w(TAG, "Periodic content poll failed: ${e.message}")
                    }
            }
        }
    }

    /** Rapid content retry for the first 30 seconds after the service starts.
     *
     *  Why: a TV that boots before Wi-Fi credentials are entered will see no
     *  network for the first few seconds.  The regular CONTENT_POLL_INTERVAL_MS
     *  tick would leave it blank for up to 30 s.  We retry at 1 s intervals so
     *  the first frame appears the instant connectivity exists.
     *
     *  Once a layout is cached in Room the loop exits immediately — no further
     *  network calls. */
    private fun startEagerStartupPoller() {
        lifecycleScope.launch {
            repeat(EAGER_POLL_MAX_ATTEMPTS) {
                delay(EAGER_POLL_INTERVAL_MS)
                if (!isActive) return@repeat
                if (contentRepository.getActiveLayoutNow() != null) {
                    Log.i(TAG, "✓ HYPERSONIC BOOT: Content cached and displayed in ${it + 1}s")
                    return@launch
                }
                runCatching { fetchContentUseCase.execute() }
                    .onFailure { e ->
                        Log.w(TAG, "Eager poll attempt ${it + 1}/$EAGER_POLL_MAX_ATTEMPTS failed: ${e.message}")
                    }
            }
        }
    }

    /**
     * Ensures PlayerActivity is always running.
     *
     * Runs every [WATCHDOG_INTERVAL_MS] and on every onStartCommand call.
     * Android's START_STICKY only recreates the *service*; the Activity that
     * lives in the same process can still be killed under memory pressure or
     * swiped away by the user, so it is re-launched here.
     */
    private fun startActivityWatchdog() {
        lifecycleScope.launch {
            while (isActive) {
                delay(WATCHDOG_INTERVAL_MS)
                startPlayerActivity()
            }
        }
    }

    // ──────────────────────────── Activity Launcher ─────────────────────────

    private fun startPlayerActivity() {
        runCatching {
            Intent(this, PlayerActivity::class.java).apply {
                // FLAG_ACTIVITY_NEW_TASK is mandatory because we're starting an
                // Activity from a Service context (no existing task). PlayerActivity is
                // singleTask, so a running player is brought to the front, not recreated.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }.also { startActivity(it) }
        }.onFailure { e ->
            Log.w(TAG, "Could not start PlayerActivity: ${e.message}")
        }
    }

    // ──────────────────────────── Notification ──────────────────────────────

    private fun buildNotification(): Notification {
        ensureNotificationChannel()
        return NotificationCompat.Builder(
            this, getString(R.string.notification_channel_id)
        )
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun ensureNotificationChannel() {
        val channel = NotificationChannel(
            getString(R.string.notification_channel_id),
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW  // silent, no sound/heads-up
        ).apply { setShowBadge(false) }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Arms an [AlarmManager] alarm that re-launches the signage player's launch activity
     * (the package's first launcher is the kiosk player's),
     * then terminates the process with [System.exit] after [RESTART_DELAY_MS].
     *
     * The alarm fires 2.5 s from now, shortly after the process has exited.
     * Exact alarms are used only on API 31+ when the system allows them;
     * otherwise a regular alarm is set.  Without a launch intent the service
     * relies on START_STICKY to come back.
     */
    private fun scheduleRelaunchAndExit() {
        // ── 1. Build the relaunch intent ──────────────────────────────────────
        val launchIntent = packageManager
            .getLaunchIntentForPackage(packageName)?.setClass(this, PairingActivity::class.java)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

        // ── 2. Arm the AlarmManager PendingIntent (instant path) ──────────────
        if (launchIntent != null) {
            val pending = PendingIntent.getActivity(
                applicationContext,
                0,
                launchIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val triggerAt = System.currentTimeMillis() + 2_500L
            val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // canScheduleExactAlarms() exists from API 31; check it before
            // calling setExactAndAllowWhileIdle().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            } else {
                am.set(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            }
        } else {
            Log.w(TAG, "scheduleRelaunchAndExit: no launch intent found — relying on START_STICKY")
        }


        // ── 3. Schedule System.exit() ─────────────────────────────────────────
        Handler(Looper.getMainLooper()).postDelayed(
            { System.exit(0) },
            RESTART_DELAY_MS,
        )
    }
}
