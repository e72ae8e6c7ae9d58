package com.zalberix.player

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.ui.PlayerView
import com.zalberix.player.alert.AlertLook
import com.zalberix.player.cache.MediaCache
import com.zalberix.player.data.HttpPlayerApi
import com.zalberix.player.data.ScreenAlert
import com.zalberix.player.data.ScreenOrientation
import com.zalberix.player.data.Settings
import com.zalberix.player.diagnostics.Diagnostics
import com.zalberix.player.diagnostics.DiagnosticsCollector
import com.zalberix.player.diagnostics.DiagnosticsReport
import com.zalberix.player.engine.EngineState
import com.zalberix.player.engine.PlayerEngine
import com.zalberix.player.engine.Timing
import com.zalberix.player.errors.ErrorMessages
import com.zalberix.player.errors.ErrorReporter
import com.zalberix.player.memory.MemoryProfile
import com.zalberix.player.pairing.QrCode
import com.zalberix.player.proof.PlayLog
import com.zalberix.player.restart.Restarter
import com.zalberix.player.sync.ConfigSync
import com.zalberix.player.telemetry.Level
import com.zalberix.player.telemetry.Telemetry
import com.zalberix.player.time.TrustedClock
import com.zalberix.player.update.UpdateManager
import com.zalberix.player.update.UpdateRequestTrigger
import com.zalberix.player.widget.AndroidBeeper
import com.zalberix.player.widget.AndroidWidgetAssets
import com.zalberix.player.widget.LiveWidgetFeed
import com.zalberix.player.widget.WidgetHost
import com.zalberix.player.widget.WidgetRefresher
import com.zalberix.player.widget.WidgetStore
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Kiosk activity: plays the screen's content, or shows the engine's status and pairing messages
 * while there is nothing to play.
 */
class MainActivity : AppCompatActivity() {

    internal lateinit var settings: Settings
    internal lateinit var api: HttpPlayerApi
    internal lateinit var engine: PlayerEngine
    private lateinit var slideshow: Slideshow

    internal lateinit var overlay: View
    private lateinit var messageTitle: TextView
    private lateinit var messageBody: TextView
    private lateinit var code: TextView
    private lateinit var pairingRow: View
    private lateinit var pairingQr: ImageView
    /** The pairing URL whose QR is already drawn — so re-renders never re-draw the same code. */
    private var pairingQrFor: String? = null
    internal lateinit var serverInfo: TextView
    /** Playback-problem banner over the content. */
    internal lateinit var errorBanner: TextView
    private lateinit var alertOverlay: View
    private lateinit var alertTitle: TextView
    private lateinit var alertMessage: TextView
    /** Counts the alert down and clears the overlay when it lapses. */
    private var alertTimer: Job? = null

    /** Collects the health facts the diagnostics reports are built from. */
    private lateinit var diagnostics: DiagnosticsCollector

    internal val reporter = ErrorReporter.shared
    private var engineJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        hideSystemUi()

        overlay = findViewById(R.id.overlay)
        messageTitle = findViewById(R.id.messageTitle)
        messageBody = findViewById(R.id.messageBody)
        code = findViewById(R.id.code)
        pairingRow = findViewById(R.id.pairingRow)
        pairingQr = findViewById(R.id.pairingQr)
        serverInfo = findViewById(R.id.serverInfo)
        errorBanner = findViewById(R.id.errorBanner)
        alertOverlay = findViewById(R.id.alertOverlay)
        alertTitle = findViewById(R.id.alertTitle)
        alertMessage = findViewById(R.id.alertMessage)
        // Rotated as a whole per the configured orientation (see applyOrientation).
        screen = findViewById(R.id.screen)

        settings = Settings(this)
        // Launch extras are applied on a fresh start only, not when the activity is recreated.
        if (savedInstanceState == null) applyLaunchExtras(intent)
        Restarter.opened(settings)
        Restarter.scheduleWatchdog(this)

        // Back marks a deliberate exit for the restarter, then leaves as usual.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Restarter.userLeft(settings)
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })

        val cache = MediaCache(File(filesDir, "media"))
        val clock = TrustedClock(elapsedRealtime = { SystemClock.elapsedRealtime() }, store = settings)
        val playLog = PlayLog(
            file = File(filesDir, "playlog.jsonl"),
            state = settings,
            onDropped = { dropped ->
                reporter.report(
                    "O diário de exibição ficou cheio sem internet: $dropped registro(s) " +
                        "mais antigo(s) foram descartados.",
                    0L,
                )
            },
        )
        api = HttpPlayerApi({ settings.serverUrl })
        val store = WidgetStore(File(filesDir, "widgets"))
        val widgetHost = WidgetHost(
            assets = AndroidWidgetAssets(applicationContext),
            store = store,
            clock = clock,
        )
        val widgetFeed = LiveWidgetFeed(
            api = api,
            token = { settings.deviceToken },
            store = store,
            clock = clock,
            beeper = AndroidBeeper(),
        )
        val updateManager = UpdateManager(applicationContext, settings)
        val updateGate = UpdateRequestTrigger(
            lastHandled = { settings.lastUpdateToken },
            remember = { settings.lastUpdateToken = it },
            request = updateManager::requestCheck,
        )
        val sync = ConfigSync(
            api = api, downloader = api, cache = cache, store = settings,
            freeBytes = { filesDir.usableSpace },
            clock = clock,
            onNotice = { Telemetry.shared.event(Level.WARN, it) },
        )
        diagnostics = DiagnosticsCollector(
            context = applicationContext,
            versionName = APP_VERSION,
            serverUrl = { settings.serverUrl },
            cache = cache,
            store = settings,
            contactAgoSec = { engine.secondsSinceContact() },
            lastSyncAtMs = { sync.lastSyncAtMs },
            nowMs = { clock.now() },
        )
        // A server-requested diagnostics report, gated by its own token.
        val reportGate = UpdateRequestTrigger(
            lastHandled = { settings.lastDiagnosticToken },
            remember = { settings.lastDiagnosticToken = it },
            request = { sendDiagnostics(Diagnostics.build(diagnostics.collect()), silent = true) },
        )
        engine = PlayerEngine(
            api = api, sync = sync, store = settings, token = { settings.deviceToken },
            playerVersion = APP_VERSION,
            onError = { reporter.report(it) },
            onUpdateCheckRequested = HeartbeatTokenForwarder(updateGate),
            onDiagnosticRequested = HeartbeatTokenForwarder(reportGate),
            hardware = { diagnostics.hardware },
            plays = playLog,
            clock = clock,
            widgets = WidgetRefresher(api, store),
        )
        val imageView = findViewById<ImageView>(R.id.imageView)
        val playerView = findViewById<PlayerView>(R.id.playerView)
        val zonesRoot = findViewById<FrameLayout>(R.id.zonesRoot)
        slideshow = Slideshow(
            scope = lifecycleScope, cache = cache, imageView = imageView,
            playerView = playerView, zonesRoot = zonesRoot,
            onError = { reporter.report(it) },
            profile = MemoryProfile.detect(this),
            recorder = playLog,
            widgets = widgetHost,
            live = widgetFeed,
        )
        // Render whatever the engine decides, and show reported problems over the content as they appear.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { EngineStateObserver(this@MainActivity).run() }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { ReportMessageObserver(this@MainActivity).run() }
        }
        // The previous process recorded a crash; report it now and clear it.
        settings.lastCrash?.let {
            reporter.report("O Player foi reiniciado após um erro inesperado ($it).", 0L)
            settings.lastCrash = null
        }
        // Alerts sent by the server cover the content until they lapse.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { ScreenAlertObserver(this@MainActivity).run() }
        }
        // Keeps the server line on the message overlay current, e.g. when the update status changes.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { ServerInfoRefresher(this@MainActivity).run() }
        }
        // Tells the restarter's watchdog that the player is on screen.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { StampAliveLoop(this@MainActivity).run() }
        }
        startEngine()
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { UpdateRunner(updateManager).run() } }
        // A new engine state clears the playback-problem banner; new problems set it again.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                engine.state.collect { errorBanner.visibility = View.GONE }
            }
        }
    }

    // A new launch intent may carry new settings; a changed server restarts the engine.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (applyLaunchExtras(intent)) startEngine()
    }

    override fun onStop() {
        super.onStop()
        slideshow.stop()
    }

    // Home or Recents: the user left on purpose, recorded for the restarter.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        Restarter.userLeft(settings)
    }

    @Deprecated("Deprecated in Java")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        slideshow.trimMemory(level)
    }

    override fun onDestroy() {
        super.onDestroy()
        slideshow.release()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars come back when focus is lost (dialogs, notifications); keep the kiosk look.
        if (hasFocus) hideSystemUi()
    }

    // While an alert is up only Back gets through. Select on the message overlay opens the server
    // dialog; otherwise Select, Info or Menu open the diagnostics sheet.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (alertOverlay.visibility == View.VISIBLE && keyCode != KeyEvent.KEYCODE_BACK) return true
        val select = keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER
        if (select && overlay.visibility == View.VISIBLE) {
            showServerDialog()
            return true
        }
        if (select || keyCode == KeyEvent.KEYCODE_INFO || keyCode == KeyEvent.KEYCODE_MENU) {
            showDiagnostics()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /** Shows the content while playing, otherwise the message overlay for the current state. */
    internal fun render(state: EngineState) {
        if (state is EngineState.Playing) {
            overlay.visibility = View.GONE
            applyOrientation(state.config.orientation)
            slideshow.start(state.config)
        } else {
            // The message follows the orientation of the saved config, if any.
            val orientation = settings.load()?.orientation ?: "AUTO"
            applyOrientation(orientation)
            slideshow.stop()
            overlay.visibility = View.VISIBLE
            showMessage(state)
        }
    }

    /** Puts the alert on screen and mutes the content until it lapses. */
    internal fun showAlert(alert: ScreenAlert?) {
        // A new alert replaces the previous one and restarts the countdown.
        alertTimer?.cancel()
        // No alert, or already lapsed: hide the overlay.
        if (alert == null || engine.alertRemainingMs() <= 0L) {
            hideAlert()
            return
        }
        alertOverlay.setBackgroundColor(AlertLook.background(alert.tone))
        // No heading: the title line is hidden.
        val heading = AlertLook.heading(alert.title)
        alertTitle.text = heading.orEmpty()
        alertTitle.visibility = if (heading == null) View.GONE else View.VISIBLE
        alertMessage.text = alert.message
        alertOverlay.visibility = View.VISIBLE
        slideshow.silence(true)
        alertTimer = lifecycleScope.launch { expireWhenDue() }
    }

    /** Waits until the alert's remaining time runs out, then clears the overlay. */
    private suspend fun expireWhenDue() {
        while (engine.alertRemainingMs() > 0L) {
            delay(min(ALERT_TICK_MS, engine.alertRemainingMs()))
        }
        hideAlert()
    }

    private fun hideAlert() {
        alertOverlay.visibility = View.GONE
        slideshow.silence(false)
    }

    /** (Re)starts the engine's polling. Called on startup and whenever the server URL changes. */
    private fun startEngine() {
        engineJob?.cancel()
        engineJob = lifecycleScope.launch(EngineErrorHandler(this)) {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A fault that escapes the engine is reported and the engine runs again after the
                // retry pause, so one failed round doesn't stop the polling for good.
                while (true) {
                    try {
                        runEngine()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        reporter.report(ErrorMessages.describe(e))
                        delay(Timing().retryMs)
                    }
                }
            }
        }
    }

    /** Rotates the whole content area for the given orientation, relative to the display's
     *  natural shape. */
    private fun applyOrientation(orientation: String) {
        val m = resources.displayMetrics
        screen.degrees = ScreenOrientation.rotationDegrees(
            orientation, displayPortrait = m.heightPixels > m.widthPixels,
        )
    }

    private lateinit var screen: RotatedFrame

    private fun showMessage(state: EngineState) {
        val (titleRes, bodyRes) = when (state) {
            EngineState.Starting -> R.string.starting_title to R.string.starting_body
            EngineState.ConnectionError -> R.string.error_title to R.string.error_body
            is EngineState.WaitingActivation -> R.string.activation_title to
                if (state.pairingUrl != null) R.string.activation_body_qr else R.string.activation_body
            EngineState.Disabled -> R.string.disabled_title to R.string.disabled_body
            EngineState.NoContent -> R.string.no_content_title to R.string.no_content_body
            is EngineState.Playing -> return
        }
        messageTitle.setText(titleRes)
        messageBody.setText(bodyRes)
        // Pairing shows the code.
        if (state is EngineState.WaitingActivation) {
            code.text = state.code
            pairingRow.visibility = View.VISIBLE
        } else {
            pairingRow.visibility = View.GONE
        }
        showPairingQr((state as? EngineState.WaitingActivation)?.pairingUrl)
        serverInfo.text = serverInfoText()
    }

    /** Draws the pairing QR; re-renders don't re-draw the same code. Best-effort: a failed render
     *  hides the QR and leaves the typed code on screen. */
    private fun showPairingQr(url: String?) {
        if (url == null) {
            pairingQr.visibility = View.GONE
            pairingQrFor = null
            return
        }
        if (pairingQrFor != url) {
            runCatching { QrCode.bitmap(url, 600) }
                .onSuccess {
                    pairingQr.setImageBitmap(it)
                    pairingQrFor = url
                }
        }
        pairingQr.visibility = if (pairingQrFor == url) View.VISIBLE else View.GONE
    }

    /** Server URL and app version, plus the last update status when there is one. */
    internal fun serverInfoText(): String =
        getString(R.string.server_info, settings.serverUrl, APP_VERSION) +
            (settings.lastUpdateStatus?.let { "\nAtualização: $it" } ?: "")

    /** Lets the remote point the TV at another server URL; OK restarts the engine. */
    private fun showServerDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(settings.serverUrl)
            setSelection(text.length)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.server_dialog_title)
            .setView(input)
            .setPositiveButton(R.string.server_dialog_ok) { _, _ ->
                val url = input.text.toString().trim()
                if (url.isNotEmpty()) {
                    settings.serverUrl = url
                    startEngine()
                }
            }
            .setNegativeButton(R.string.server_dialog_cancel, null)
            .setNeutralButton(R.string.server_dialog_diagnostics) { _, _ -> showDiagnostics() }
            .show()
    }

    /** Shows the diagnostics report, with the option to send it to the server. */
    private fun showDiagnostics() {
        val report = Diagnostics.build(diagnostics.collect())
        val view = TextView(this).apply {
            text = report.text()
            typeface = Typeface.MONOSPACE
            textSize = 15f
            setPadding(48, 24, 48, 0)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.diag_title)
            .setView(ScrollView(this).apply { addView(view) })
            .setPositiveButton(R.string.diag_send) { _, _ ->
                sendDiagnostics(report, silent = false)
            }
            .setNegativeButton(R.string.diag_close, null)
            .show()
        // Once the dialog is laid out, focus its send button for the remote; it closes itself later.
        lifecycleScope.launch {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
            closeDiagnosticsAfterDelay(dialog)
        }
    }

    private fun sendDiagnostics(report: DiagnosticsReport, silent: Boolean) {
        lifecycleScope.launch(SendDiagnosticsExceptionHandler(CoroutineExceptionHandler)) {
            performDiagnosticsSend(silent, report)
        }
    }

    /** Applies the settings a launch intent carries: server and update URLs, auto-update, update
     *  window and reset. Absent or blank ones change nothing.
     *  @return whether the engine must restart — a new server URL arrived or everything was reset. */
    private fun applyLaunchExtras(intent: Intent?): Boolean {
        val serverChanged = intent?.getStringExtra(EXTRA_SERVER_URL)?.takeIf { v -> v.isNotBlank() }
        serverChanged?.let { settings.serverUrl = it }
        intent?.getStringExtra(EXTRA_UPDATE_URL)?.takeIf { v -> v.isNotBlank() }?.let { settings.updateUrl = it }
        if (intent != null && intent.hasExtra(EXTRA_AUTO_UPDATE))
            settings.autoUpdate = intent.getBooleanExtra(EXTRA_AUTO_UPDATE, true)
        if (intent != null && intent.hasExtra(EXTRA_UPDATE_WINDOW))
            settings.updateWindow = intent.getStringExtra(EXTRA_UPDATE_WINDOW).orEmpty()
        // A reset wipes all settings.
        if (intent?.getBooleanExtra(EXTRA_RESET, false) == true) {
            settings.resetAll()
            return true
        }
        return serverChanged != null
    }

    private fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )
    }
}
private const val EXTRA_SERVER_URL = "server_url"
private const val EXTRA_UPDATE_URL = "update_url"
private const val EXTRA_AUTO_UPDATE = "auto_update"
private const val EXTRA_UPDATE_WINDOW = "update_window"
private const val EXTRA_RESET = "reset"

private const val APP_VERSION = "0.14.87"

/** Longest wait between checks of a lapsing alert. */
private const val ALERT_TICK_MS = 1_000L
