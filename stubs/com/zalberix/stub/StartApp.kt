package com.zalberix.stub

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.zalberix.player.MainActivity
import com.zalberix.player.ui.pairing.PairingActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/*
 * Stand-in for the Android host (stubs/): runs the app as Android would, under Robolectric, against
 * the stand-in server. It starts StubServer (with its MQTT broker) with a content folder, creates the
 * Application from the manifest, launches a launcher activity with launch extras pointing at the
 * stub, then plays the system's part in real time: it runs the main looper, starts the activities and
 * services the app asks for, tells the app's WebViews their page finished (the renderer's part),
 * prints every change of what is on screen and at the end writes a PNG of the window.
 *
 *   mvn -B test -Dtest=StartApp -Dstart.activity=MainActivity|PairingActivity -Dstart.seconds=120 \
 *       -Dstart.content=stubs/sample -Dstart.port=8080 -Dstart.screenshot=target/screen.png
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private var current: ActivityController<out Activity>? = null
    private val services = mutableListOf<Service>()
    private val finishedPages = HashMap<WebView, String?>()

    @Test
    fun run() {
        val seconds = System.getProperty("start.seconds", "120").toLong()
        val launcher = when (System.getProperty("start.activity", "MainActivity")) {
            "PairingActivity" -> PairingActivity::class.java
            else -> MainActivity::class.java
        }
        StubServer(System.getProperty("start.port", "8080").toInt()).use { stub ->
            val loaded = stub.loadContent(File(System.getProperty("start.content", "stubs/sample")))
            println("== stub server on ${stub.baseUrl} (MQTT ${stub.broker.url}); content $loaded")
            launch(Intent(app, launcher).putExtra("server_url", stub.baseUrl)
                .putExtra("update_url", "${stub.baseUrl}/updates/latest.json"))
            val started = System.currentTimeMillis()
            var simulated = 0L
            var shown = ""
            while (System.currentTimeMillis() - started < seconds * 1000) {
                val now = System.currentTimeMillis() - started
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - simulated))
                simulated = now
                host()
                val screen = current?.get()?.let { describe(it) } ?: "(no activity)"
                if (screen != shown) {
                    println("== screen at ${now / 1000} s:\n$screen")
                    shown = screen
                }
                Thread.sleep(100)
            }
            System.getProperty("start.screenshot")?.let { screenshot(File(it)) }
            current?.pause()?.stop()?.destroy()
            services.forEach { it.onDestroy() }
        }
    }

    /** Starts what the app asked the system for, finishes what it finished, completes page loads. */
    private fun host() {
        val shadowApp = shadowOf(app)
        generateSequence { shadowApp.nextStartedService }.forEach { intent ->
            val service = Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent)
                .create().startCommand(0, services.size + 1).get()
            services += service
            println("== service started: ${service.javaClass.simpleName}")
        }
        val activity = current?.get()
        val next = shadowApp.nextStartedActivity
        if (next != null && next.component?.className != activity?.javaClass?.name) launch(next)
        else if (activity?.isFinishing == true) {
            current?.pause()?.stop()?.destroy()
            current = null
        }
        current?.get()?.window?.decorView?.let { pageLoads(it) }
    }

    private fun launch(intent: Intent) {
        current?.let { if (!it.get().isFinishing) it.pause().stop() }
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        println("== activity started: ${cls.simpleName}")
        current = Robolectric.buildActivity(cls, intent).setup()
    }

    /** The WebView stand-in renders nothing; each newly loaded page is reported finished. */
    private fun pageLoads(view: View) {
        if (view is WebView) {
            val shadow = shadowOf(view)
            val page = shadow.lastLoadedUrl ?: shadow.lastLoadDataWithBaseURL?.data
            if (page != null && finishedPages[view] != page) {
                finishedPages[view] = page
                shadow.webViewClient?.onPageFinished(view, shadow.lastLoadedUrl ?: shadow.lastLoadDataWithBaseURL?.baseUrl)
            }
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { pageLoads(view.getChildAt(it)) }
    }

    /** What is visible: the activity, then its texts, images, videos and pages with their place on screen. */
    private fun describe(activity: Activity): String {
        val lines = mutableListOf(activity.javaClass.simpleName)
        val at = IntArray(2)
        fun walk(view: View) {
            if (!view.isShown) return
            val what = when (view) {
                is TextView -> view.text.toString().takeIf { it.isNotBlank() }?.let { "text \"${it.replace('\n', ' ')}\"" }
                is ImageView -> view.drawable?.let { "image ${it.intrinsicWidth}x${it.intrinsicHeight}" }
                is PlayerView -> "video ${view.player?.currentMediaItem?.localConfiguration?.uri ?: ""}"
                is WebView -> "web page ${shadowOf(view).lastLoadedUrl ?: shadowOf(view).lastLoadDataWithBaseURL?.baseUrl}"
                else -> null
            }
            what?.let {
                view.getLocationInWindow(at)
                lines += "  $it @ ${at[0]},${at[1]} ${view.width}x${view.height}"
            }
            if (view is ViewGroup && view !is PlayerView) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return lines.joinToString("\n")
    }

    private fun screenshot(file: File) {
        val view = current?.get()?.window?.decorView ?: return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot written to ${file.absolutePath}")
    }
}
