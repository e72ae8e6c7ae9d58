/*
 * Plays stub-served content through the real SignagePlayerService and PlayerActivity under
 * Robolectric and checks what ends up on screen. setUp resets WorkManager and pairs the app with a
 * device the stub already knows. Each test then calls play, which loads a content folder, starts
 * the service, builds the activity and waits for rendered zones and one broker client. Commands
 * are published to that device with publishUntil, each with a condition on the view tree, and
 * SystemClock.uptimeMillis readings measure how long each thing stays on screen.
 */
package com.zalberix.player.ui.player

import android.content.pm.ActivityInfo
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.zalberix.player.R
import com.zalberix.player.contentDir
import com.zalberix.player.idleFor
import com.zalberix.player.idleUntil
import com.zalberix.player.pairWith
import com.zalberix.player.pairedDevice
import com.zalberix.player.publishUntil
import com.zalberix.player.resetWorkManager
import com.zalberix.player.service.SignagePlayerService
import com.zalberix.player.ui.player.zone.MediaZoneView
import com.zalberix.player.ui.player.zone.PlaylistZoneView
import com.zalberix.player.ui.player.zone.WeatherWidgetView
import com.zalberix.player.ui.player.zone.WebZoneView
import com.zalberix.player.ui.player.zone.ZoneContainerView
import com.zalberix.stub.StubServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val stub = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created when the test class is built, before setUp pairs the app with it.
     */
    private val device = stub.pairedDevice()
    /**
     * Assigned only in play and destroyed in tearDown, so every test must call play; an unset
     * lateinit makes tearDown throw.
     */
    private lateinit var service: ServiceController<SignagePlayerService>
    private lateinit var activity: PlayerActivity
    private lateinit var zones: ZoneContainerView

    @Before
    fun setUp() {
        resetWorkManager()
        app.pairWith(stub, device)
    }

    @After
    fun tearDown() {
        service.destroy()
        stub.close()
    }

    /** The service and the player screen running with [json] as the scheduled content. */
    private fun play(json: String) {
        // The 512 bytes are 0 to 255 twice over, because toByte wraps (index 300 gives 44). That
        // is not a playable video, so clip.mp4 fails the way the first test expects.
        stub.loadContent(contentDir(json).also { File(it, "clip.mp4").writeBytes(ByteArray(512) { b -> b.toByte() }) })
        service = Robolectric.buildService(SignagePlayerService::class.java).create().startCommand(0, 1)
        activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        // The zone container is taken to be child 0 of playerRoot; the message overlay used later
        // is child 1.
        zones = activity.findViewById<ViewGroup>(R.id.playerRoot).getChildAt(0) as ZoneContainerView
        // Waiting for exactly one connected client means the service is subscribed before any test
        // publishes a command to it.
        idleUntil { zones.childCount > 0 && stub.broker.connectedClients() == 1 }
    }

    private fun command(type: String) = JSONObject().put("type", type)

    /**
     * Depth-first walk that collects the text of every TextView under this view, in child order;
     * leaves that are not TextViews add nothing.
     */
    private fun View.texts(): List<String> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull((this as? TextView)?.text?.toString())

    @Test
    fun rendersEveryZoneOfThePortraitLayout() {
        play("""{"orientation": "PORTRAIT", "zones": [
            {"name": "Photo", "x": 0, "y": 0, "width": 50, "height": 50, "items": [{"file": "forest.png"}]},
            {"name": "Slides", "x": 50, "y": 0, "width": 50, "height": 50, "items": [
                {"file": "sunrise.png", "seconds": 2, "transition": "fade"}, {"file": "ocean.png", "seconds": 2, "transition": "slide"},
                {"file": "clip.mp4", "seconds": 2}]},
            {"name": "Site", "x": 0, "y": 50, "width": 50, "height": 50, "items": [{"web": "https://example.com/menu"}]},
            {"name": "Weather", "x": 50, "y": 50, "width": 50, "height": 50, "items": [{"weather": "Lisboa"}]}]}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // The four children come in the order the zones are listed in the JSON.
        val (media, playlist, web, weather) = (0 until 4).map { zones.getChildAt(it) as ViewGroup }
        assertTrue(media is MediaZoneView && playlist is PlaylistZoneView && web is WebZoneView && weather is WeatherWidgetView)
        // Zones are placed by percent, so x 50 puts the playlist at half the container width (for
        // example 1080 / 2 = 540 with integer division).
        assertEquals(zones.width / 2, playlist.left)
        assertEquals(zones.height / 2, web.top)

        idleUntil { media.getChildAt(0).visibility == View.VISIBLE }
        assertEquals("https://example.com/menu", shadowOf(web.getChildAt(0) as WebView).lastLoadedUrl)
        idleUntil { "21°C" in weather.texts() }

        // The slides fade from slot A to slot B once the first has had its 2 s, then slide back to A
        // with a video that cannot play, passed over like a failed image.
        val (slotA, slotB) = (0 until 2).map { playlist.getChildAt(it) }
        idleUntil { slotB.alpha == 1f && slotA.alpha == 0f }
        idleUntil { slotA.alpha == 1f && slotA.translationX == 0f }
        // The extra 100 ms gives slot B's exit time to settle before the check that it no longer
        // covers slot A.
        idleFor(100)
        assertTrue("slot B still covers slot A", slotB.alpha == 0f || slotB.translationX != 0f)
    }

    @Test
    fun quickPlayMessagesAndEmergenciesTakeTheScreenForTheirTime() {
        play("""{"items": [{"file": "forest.png"}]}""")
        val quick = stub.loadContent(contentDir("""{"items": [{"web": "https://example.com/offer"}]}"""), schedule = false)
        val sent = SystemClock.uptimeMillis()
        // The syncTimestamp is 5 s ahead of the wall clock, so the layout should not appear before
        // then; the check allows 1 s of slack (at least 4 000 ms).
        stub.publishUntil(device.id, command("quick_play").put("layoutId", quick.getString("layoutId")).put("durationSeconds", 5)
            .put("syncTimestamp", System.currentTimeMillis() + 5_000)) { zones.getChildAt(0) is WebZoneView }
        val shown = SystemClock.uptimeMillis()
        assertTrue(shown - sent >= 4_000)
        idleUntil { zones.getChildAt(0) is MediaZoneView }
        // A 5 s durationSeconds is accepted if the scheduled content returns between 4.5 s and 6 s
        // after the QuickPlay appeared.
        assertTrue(SystemClock.uptimeMillis() - shown in 4_500..6_000)

        // A newer QuickPlay takes over from a running one, whose timer then leaves it on screen.
        val slides = stub.loadContent(contentDir("""{"items": [{"file": "sunrise.png"}, {"file": "ocean.png"}]}"""), schedule = false)
        stub.publishUntil(device.id, command("quick_play").put("layoutId", quick.getString("layoutId")).put("durationSeconds", 3)) { zones.getChildAt(0) is WebZoneView }
        stub.publishUntil(device.id, command("quick_play").put("layoutId", slides.getString("layoutId")).put("durationSeconds", 6)) { zones.getChildAt(0) is PlaylistZoneView }
        // 4 s is past the first QuickPlay's 3 s but inside the second's 6 s, so only the newer
        // timer may decide when the playlist leaves.
        idleFor(4_000)
        assertTrue(zones.getChildAt(0) is PlaylistZoneView)
        idleUntil { zones.getChildAt(0) is MediaZoneView }

        val overlay = activity.findViewById<ViewGroup>(R.id.playerRoot).getChildAt(1)
        // Each command type names its own duration key and unit: durationSeconds for quick_play,
        // durationMs here, durationSecs for emergency_broadcast.
        stub.publishUntil(device.id, command("display_message").put("text", "Welcome").put("durationMs", 3_000)) {
            overlay.visibility == View.VISIBLE
        }
        assertTrue("Welcome" in overlay.texts())
        idleFor(3_100)
        assertEquals(View.GONE, overlay.visibility)

        stub.publishUntil(device.id, command("emergency_broadcast").put("text", "Evacuate").put("durationSecs", 10)) {
            overlay.visibility == View.VISIBLE
        }
        assertTrue("Evacuate" in overlay.texts())
        // With durationSecs 10, the overlay must still show at 9 s and be gone by 10.1 s.
        idleFor(9_000)
        assertEquals(View.VISIBLE, overlay.visibility)
        idleFor(1_100)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun screenshotRequestUploadsTheWindowAsJpeg() {
        play("""{"items": [{"file": "forest.png"}]}""")
        stub.publishUntil(device.id, command("screenshot").put("requestId", "shot-1")) { stub.screenshots["shot-1"] != null }
        val jpeg = stub.screenshots.getValue("shot-1")
        // JPEG data starts with the bytes FF D8. The mask turns Kotlin's signed bytes into 0 to
        // 255 so they compare as ints.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
    }
}
