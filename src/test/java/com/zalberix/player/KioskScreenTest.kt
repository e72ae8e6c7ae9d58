package com.zalberix.player

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.ToneGenerator
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import com.zalberix.player.alert.AlertLook
import com.zalberix.player.engine.EngineState
import com.zalberix.player.errors.ErrorReporter
import com.zalberix.stub.StubServer
import java.io.File
import java.time.Duration
import kotlin.math.roundToInt
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/** The kiosk screen (jobs A2, A5-A9, A12) through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class KioskScreenTest {
    private val stub = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun tearDown() = stub.close()

    /** Publishes a content folder: the sample's images plus [json] as content.json (sample's own when null). */
    private fun publish(json: String? = null): JSONObject {
        val dir = tmp.newFolder()
        File("stubs/sample").listFiles()!!.forEach { it.copyTo(File(dir, it.name)) }
        File(dir, "clip.mp4").writeBytes(ByteArray(512) { it.toByte() })
        json?.let { File(dir, "content.json").writeText(it) }
        return stub.loadContent(dir)
    }

    /** Starts the activity as Android does, on a TV whose app heap is [memoryClassMb]. */
    private fun launch(intent: Intent = Intent().putExtra("server_url", stub.baseUrl), memoryClassMb: Int = 256): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java))
        shadowOf(controller.get().getSystemService(ActivityManager::class.java)).setMemoryClass(memoryClassMb)
        return controller.setup().get()
    }

    /** Launches, activates on the stub and waits for the content to be on the air. */
    private fun playing(memoryClassMb: Int = 256): MainActivity = launch(memoryClassMb = memoryClassMb).also { activity ->
        idleUntil { stub.kioskDevices().isNotEmpty() }
        stub.setKioskStatus("ACTIVE", deviceId = stub.kioskDevices().single().id)
        idleUntil { activity.engine.state.value is EngineState.Playing }
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun key(activity: MainActivity, code: Int) =
        activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    private fun <T : View> MainActivity.view(id: Int): T = findViewById(id)

    private fun zones(activity: MainActivity) = activity.view<FrameLayout>(R.id.zonesRoot)

    private fun frame(activity: MainActivity, i: Int) = zones(activity).getChildAt(i) as FrameLayout

    private fun webOf(frame: ViewGroup): WebView? = (0 until frame.childCount).map(frame::getChildAt).filterIsInstance<WebView>().firstOrNull()

    private fun loadedHtml(frame: ViewGroup): String? = webOf(frame)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    // A2: one full-screen zone plays a web page, an image and a video in the activity's own views; zones
    // are placed by their geometry; a configured orientation turns the whole screen.
    @Test
    fun playsFullScreenThenZonesThenTurnsWithTheOrientation() {
        publish("""{"playlist": "P", "items": [{"web": "http://127.0.0.1:9/painel", "seconds": 5}, {"file": "sunrise.png", "seconds": 5}, {"file": "clip.mp4", "seconds": 5}]}""")
        val activity = playing()
        idleUntil { webOf(zones(activity)) != null }
        val web = webOf(zones(activity))!!
        assertEquals("http://127.0.0.1:9/painel", shadowOf(web).lastLoadedUrl)
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        idleUntil { web.visibility == View.VISIBLE }
        val image = activity.view<ImageView>(R.id.imageView)
        idleUntil { image.visibility == View.VISIBLE }
        assertTrue(image.drawable is BitmapDrawable)
        assertEquals(listOf(View.INVISIBLE, 1), listOf(web.visibility, zones(activity).childCount))
        val video = activity.view<PlayerView>(R.id.playerView)
        idleUntil { video.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, image.visibility)
        assertTrue(video.player!!.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith("file:"))
        // Not a real video: the player's error reaches the banner in plain words.
        val banner = activity.view<TextView>(R.id.errorBanner)
        idleUntil { banner.visibility == View.VISIBLE }
        assertTrue(banner.text.toString(), banner.text.contains("\"clip.mp4\" (o arquivo de vídeo está num formato que o aparelho não reconhece"))

        publish()
        idleUntil { zones(activity).childCount == 3 && frame(activity, 2).layoutParams.width > 1 }
        val w = zones(activity).width
        val h = zones(activity).height
        assertEquals(View.INVISIBLE, image.visibility)
        fun rect(i: Int) = (frame(activity, i).layoutParams as FrameLayout.LayoutParams)
            .let { listOf(it.leftMargin, it.topMargin, it.width, it.height) }
        assertEquals(listOf(0, 0, (w * .7).roundToInt(), h), rect(0))
        assertEquals(listOf((w * .7).roundToInt(), (h * .5).roundToInt(), w - (w * .7).roundToInt(), h - (h * .5).roundToInt()), rect(2))
        val zoneImage = frame(activity, 0).getChildAt(0) as ImageView
        idleUntil { zoneImage.visibility == View.VISIBLE && zoneImage.drawable != null }
        val screen = activity.view<RotatedFrame>(R.id.screen)
        assertEquals(0, screen.degrees)

        // The display is portrait, so landscape content turns a quarter and lays out on the long side.
        publish("""{"playlist": "L", "orientation": "LANDSCAPE", "items": [{"file": "ocean.png"}]}""")
        idleUntil { screen.degrees != 0 && zones(activity).childCount == 1 && frame(activity, 0).layoutParams.width > 1 }
        assertEquals(90, screen.degrees)
        assertEquals(listOf(screen.height, screen.width), listOf(zones(activity).width, zones(activity).height))
        assertEquals(zones(activity).width, frame(activity, 0).layoutParams.width)
    }

    // A5: the server's alert covers the content in its tone's colour, mutes it, swallows keys but
    // Back, and its countdown takes it down.
    @Test
    fun alertCoversMutesAndLapses() {
        publish()
        val activity = playing()
        stub.setAlert("Saída pela porta B", title = "Evacuação", tone = "warning", seconds = 25)
        val overlay = activity.view<View>(R.id.alertOverlay)
        idleUntil { overlay.visibility == View.VISIBLE }
        assertEquals("EVACUAÇÃO", activity.view<TextView>(R.id.alertTitle).text.toString())
        assertEquals("Saída pela porta B", activity.view<TextView>(R.id.alertMessage).text.toString())
        assertEquals(AlertLook.background("WARNING"), (overlay.background as ColorDrawable).color)
        val slideshow = MainActivity::class.java.getDeclaredField("slideshow").apply { isAccessible = true }.get(activity)
        val silenced = Slideshow::class.java.getDeclaredField("silenced").apply { isAccessible = true }
        assertTrue(silenced.getBoolean(slideshow))
        assertTrue(key(activity, KeyEvent.KEYCODE_MENU))
        assertNull(latestDialog())

        idle(26_000)
        assertEquals(View.GONE, overlay.visibility)
        assertFalse(silenced.getBoolean(slideshow))
    }

    // A6: widget items render the template with Smartplay.start and prefetched data; the live queue
    // polls and beeps on a new call.
    @Test
    fun widgetsRenderAndTheLiveQueueBeepsOnANewCall() {
        val queue = publish().getJSONObject("widgets").let { w -> w.keys().asSequence().first { w.getString(it) == "QUEUE" } }.toLong()
        val activity = playing()
        idleUntil { zones(activity).childCount == 3 && loadedHtml(frame(activity, 1)) != null && loadedHtml(frame(activity, 2)) != null }
        val html = loadedHtml(frame(activity, 1))!!
        assertTrue(html, html.contains("Smartplay.start({\"kind\":\"QUEUE\"") && html.contains("var Smartplay") && html.contains("#101820"))
        // The weather widget's data was fetched before the content went on the air.
        assertTrue(loadedHtml(frame(activity, 2))!!.contains("\"city\":\"Lisboa\""))

        // The WebView is the renderer: the test reports the page as loaded, as Chromium would.
        val web = webOf(frame(activity, 1))!!
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        idleUntil { shadowOf(web).lastEvaluatedJavascript?.startsWith("Smartplay.update(") == true }
        assertEquals(View.VISIBLE, web.visibility)
        ShadowToneGenerator.reset()
        stub.queueCall(queue, "A12")
        idleUntil { shadowOf(web).lastEvaluatedJavascript!!.contains("A12") }
        assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP2), ShadowToneGenerator.getPlayedTones().map { it.type() })
    }

    // A7: a problem shows in the banner, which goes away after ten seconds.
    @Test
    fun reportedProblemShowsInTheBannerForTenSeconds() {
        publish("""{"playlist": "W", "items": [{"web": "http://127.0.0.1:9/nada", "seconds": 5}]}""")
        val activity = playing()
        val banner = activity.view<TextView>(R.id.errorBanner)
        // The page never loads: after its 30 s the item fails and the banner tells why.
        idleUntil { banner.visibility == View.VISIBLE }
        assertTrue(banner.text.toString(), banner.text.contains("Não foi possível exibir \"http://127.0.0.1:9/nada\" (a página demorou demais"))
        idle(10_000)
        assertEquals(View.GONE, banner.visibility)
        ErrorReporter.shared.report("Teste do aviso de erro")
        idle(100)
        assertEquals("⚠  Teste do aviso de erro", banner.text.toString())
    }

    // A8: Select opens the live report, Send uploads it, the server's request is sent silently and the
    // dialog closes itself after 90 s.
    @Test
    fun diagnosticsOpenSendAndCloseThemselves() {
        publish()
        val activity = playing()
        idleUntil { stub.heartbeats.isNotEmpty() }
        assertTrue(key(activity, KeyEvent.KEYCODE_DPAD_CENTER))
        val dialog = latestDialog()!!
        val report = dialog.window!!.decorView.findViewsOf<TextView>().map { it.text.toString() }.first { it.startsWith("Norvel Player") }
        assertTrue(report, report.contains("Servidor: ${stub.baseUrl}") && report.contains("OK Servidor: respondeu há"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { stub.diagnostics.size == 1 && ShadowToast.getLatestToast() != null }
        assertEquals(report, stub.diagnostics[0].getString("report"))
        assertEquals(activity.getString(R.string.diag_sent), ShadowToast.getTextOfLatestToast())

        stub.requestDiagnostics()
        idleUntil { stub.diagnostics.size == 2 }
        assertEquals(1, ShadowToast.shownToastCount())

        assertTrue(key(activity, KeyEvent.KEYCODE_INFO))
        val second = latestDialog()!!
        assertTrue(second.isShowing)
        idle(89_000)
        assertTrue(second.isShowing)
        idle(1_500)
        assertFalse(second.isShowing)
    }

    // A9: launch extras set the settings; Select on the message overlay edits the server URL and
    // the engine moves over; a new intent and a reset take effect too.
    @Test
    fun serverSettingsFromExtrasDialogAndNewIntent() {
        val second = StubServer()
        try {
            val activity = launch(Intent().putExtra("server_url", stub.baseUrl + "/").putExtra("update_url", "http://u.example/latest.json")
                .putExtra("auto_update", false).putExtra("update_window", "02:00-05:00"))
            with(activity.settings) {
                assertEquals(listOf(stub.baseUrl, "http://u.example/latest.json", false, "02:00-05:00"), listOf(serverUrl, updateUrl, autoUpdate, updateWindow))
            }
            idleUntil { activity.view<TextView>(R.id.code).text.isNotEmpty() }
            assertTrue(key(activity, KeyEvent.KEYCODE_DPAD_CENTER))
            val dialog = latestDialog()!!
            val input = dialog.window!!.decorView.findViewsOf<EditText>().single()
            assertEquals(stub.baseUrl, input.text.toString())
            input.setText(second.baseUrl)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle(0)
            assertEquals(second.baseUrl, activity.settings.serverUrl)
            // The engine restarts at once: no simulated time passes before the new server hears from it.
            idleUntil(stepMs = 0) { second.kioskDevices().isNotEmpty() }

            // Back to the first server with a reset: it sees a new device.
            val token = activity.settings.deviceToken
            controller.newIntent(Intent().putExtra("server_url", stub.baseUrl).putExtra("reset", true))
            assertEquals(stub.baseUrl, activity.settings.serverUrl)
            assertTrue(token != activity.settings.deviceToken)
            idleUntil(stepMs = 0) { stub.kioskDevices().size == 2 }
        } finally {
            second.close()
        }
    }

    /** One zone: a widget, then an image; returns the zone's frame once the image is up. */
    private fun widgetThenImage(memoryClassMb: Int): Pair<MainActivity, FrameLayout> {
        publish("""{"playlist": "M", "zones": [{"name": "A", "x": 0, "y": 0, "width": 50, "height": 100, "main": true,
            "items": [{"widget": "CLOCK", "seconds": 2}, {"file": "forest.png", "seconds": 30}]}]}""")
        val activity = playing(memoryClassMb)
        idleUntil { zones(activity).childCount == 1 && webOf(frame(activity, 0)) != null }
        val frame = frame(activity, 0)
        shadowOf(webOf(frame)!!).performSuccessfulPageLoadClientCallbacks()
        idleUntil { frame.getChildAt(0).visibility == View.VISIBLE }
        return activity to frame
    }

    private fun FrameLayout.bitmapConfig() = ((getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap.config

    // A12: a low-RAM TV plays with the low profile: RGB_565 images, the WebView dropped before an image.
    @Test
    fun lowRamTvUsesTheLowProfile() {
        val (_, frame) = widgetThenImage(memoryClassMb = 64)
        assertEquals(Bitmap.Config.RGB_565, frame.bitmapConfig())
        assertNull(webOf(frame))
    }

    // A12: on a normal TV the WebView stays until trim-memory (from RUNNING_LOW) releases it.
    @Test
    fun trimMemoryReleasesTheWebViewTheCurrentItemDoesNotUse() {
        val (activity, frame) = widgetThenImage(memoryClassMb = 256)
        assertEquals(Bitmap.Config.ARGB_8888, frame.bitmapConfig())
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        assertTrue(webOf(frame) != null)
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertNull(webOf(frame))
    }
}

private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

private inline fun <reified T : View> View.findViewsOf(): List<T> = all().filterIsInstance<T>()
