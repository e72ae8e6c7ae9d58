/*
 * Runs `SignagePlayerService` under Robolectric against a `StubServer` that serves content over
 * HTTP and hosts an MQTT broker. The device is paired in prefs when the test class is constructed.
 * `start()` creates and starts the service and keeps its controller, so `tearDown` can destroy it.
 * `load()` publishes one-item content and returns the new layout id. The tests cover a set of
 * behaviours: foreground start and player launch, MQTT login with the stored credentials, polling
 * and heartbeat cadence, refresh when the network returns, the `update_content`, `clear_cache`,
 * `update_app` and `restart` commands, and the repository fetching a layout only when the manifest
 * changed. WorkManager is reset before each test.
 */
package com.zalberix.player.service

import android.app.AlarmManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import com.zalberix.player.contentDir
import com.zalberix.player.idleFor
import com.zalberix.player.idleUntil
import com.zalberix.player.pairWith
import com.zalberix.player.pairedDevice
import com.zalberix.player.publishUntil
import com.zalberix.player.resetWorkManager
import com.zalberix.player.ui.pairing.PairingActivity
import com.zalberix.player.ui.player.PlayerActivity
import com.zalberix.player.util.ClockSync
import com.zalberix.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class SignagePlayerServiceTest {
    private val stub = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The device and its pairing are set up during construction, before `setUp` runs.
     */
    private val device = stub.pairedDevice()
    private val prefs = app.pairWith(stub, device)
    /**
     * Every test must assign this, because `tearDown` destroys it unconditionally.
     */
    private lateinit var controller: ServiceController<SignagePlayerService>

    @Before
    fun setUp() = resetWorkManager()

    @After
    fun tearDown() {
        controller.destroy()
        stub.close()
    }

    /**
     * `startCommand(0, 1)` delivers start flags 0 and start id 1.
     */
    private fun start() = Robolectric.buildService(SignagePlayerService::class.java).also { controller = it }
        .create().startCommand(0, 1).get()

    /**
     * `getActiveLayoutNow` suspends, so it is blocked on here. The result is null while no layout
     * is active.
     */
    private fun SignagePlayerService.layoutId() = runBlocking { contentRepository.getActiveLayoutNow()?.id }

    /**
     * Publishes a layout whose playlist has the given name and holds only `ocean.png`.
     */
    private fun load(name: String) = stub.loadContent(contentDir("""{"playlist": "$name", "items": [{"file": "ocean.png"}]}""")).getString("layoutId")

    @Test
    fun runsInTheForegroundKeepsThePlayerUpBeatsAndKeepsContentFresh() {
        val service = start()
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        assertEquals(PlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        idleUntil { stub.broker.connectedClients() == 1 }
        assertEquals(device.id, prefs.mqttUsername)
        assertEquals(device.mqttPassword, prefs.mqttPassword)

        // Eager start-up poll: content scheduled a few seconds after start shows within seconds.
        idleFor(3_000)
        // After 3 s with no content on the server, no layout is active.
        assertNull(service.layoutId())
        val first = load("first")
        val t0 = SystemClock.uptimeMillis()
        idleUntil { service.layoutId() == first }
        // Arrival within 3 s shows the service polled early, well before its 30 s interval.
        assertTrue(SystemClock.uptimeMillis() - t0 < 3_000)

        // Heartbeat every 30 s, each a clock sample; changed MQTT credentials reconnect.
        service.mqttManager.disconnect()
        idleUntil { stub.broker.connectedClients() == 0 }
        // A wrong stored password must be replaced by the device's real one before the broker
        // shows a client again.
        prefs.mqttPassword = "stale"
        // Exactly two heartbeats are awaited, to match the two clock samples checked next.
        idleUntil(stepMs = 200) { stub.signageHeartbeats.size == 2 && prefs.mqttPassword == device.mqttPassword && stub.broker.connectedClients() == 1 }
        // Reflection reads the private sample list of `ClockSync`.
        val samples = ClockSync::class.java.getDeclaredField("samples").apply { isAccessible = true }
        assertEquals(2, (samples.get(service.clockSync) as Collection<*>).size)

        // Content poller (every 30 s) and the watchdog (every 60 s).
        val second = load("second")
        idleUntil(stepMs = 200) { service.layoutId() == second }
        var reopened: Intent? = null
        // Steps the looper until a `PlayerActivity` start shows up and keeps that intent.
        idleUntil(stepMs = 200) { shadowOf(app).nextStartedActivity?.also { reopened = it }?.component?.className == PlayerActivity::class.java.name }
        assertEquals("the running player is kept", 0, reopened!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // Network restored: refreshed at once, well before the next poll.
        val third = load("third")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Exactly one network callback must be registered. Calling `onAvailable` on it simulates
        // the network returning.
        shadowOf(cm).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        val t1 = SystemClock.uptimeMillis()
        idleUntil { service.layoutId() == third }
        assertTrue(SystemClock.uptimeMillis() - t1 < 3_000)
    }

    private fun connected(): SignagePlayerService {
        val service = start()
        idleUntil { stub.broker.connectedClients() == 1 && service.layoutId() != null }
        return service
    }

    /**
     * A null local path means the media is not in the cache.
     */
    private fun cached(service: SignagePlayerService, id: String) = runBlocking { service.mediaCacheRepo.localPathFor(id) } != null

    @Test
    fun updateContentPrefetchesSwitchesToTheGivenLayoutAtItsTimeAndClearCacheEmptiesTheCache() {
        val first = load("first")
        val service = connected()
        // `schedule = false` publishes the layout without making it active. The keys of its
        // `media` object are the media ids checked below.
        val other = stub.loadContent(contentDir("""{"items": [{"file": "sunrise.png"}, {"file": "forest.png"}]}"""), schedule = false)
        val media = other.getJSONObject("media").keys().asSequence().toList()
        stub.publishUntil(device.id, JSONObject().put("type", "update_content").put("layoutId", other.getString("layoutId"))
            .put("prefetch", true)) { media.all { cached(service, it) } }
        // Prefetching caches the media but leaves the active layout unchanged.
        assertEquals(first, service.layoutId())

        // The switch is scheduled 1.5 s ahead.
        val at = System.currentTimeMillis() + 1_500
        stub.publishUntil(device.id, JSONObject().put("type", "update_content").put("layoutId", other.getString("layoutId"))
            .put("syncTimestamp", at)) { service.layoutId() == other.getString("layoutId") }
        // The switch may not happen earlier than 100 ms before the requested time.
        assertTrue(System.currentTimeMillis() >= at - 100)

        stub.publishUntil(device.id, JSONObject().put("type", "clear_cache")) { media.none { cached(service, it) } }
        // `clear_cache` removes the whole `media_cache` directory, not only its files.
        assertFalse(File(app.filesDir, "media_cache").exists())
    }

    @Test
    fun updateAppDownloadsTheApkFromItsUrlAndInstallsIt() {
        load("first")
        val service = connected()
        // Without this permission the update could not open an install session.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val apk = File("target/app.ap_")
        // A second stub serves the release file, version code 88 and name 0.14.88, at its own URL.
        val updateSite = StubServer().apply { publishRelease(apk, 88, "0.14.88") }
        stub.publishUntil(device.id, JSONObject().put("type", "update_app").put("url", "${updateSite.baseUrl}/updates/app.ap_")
            .put("version", "0.14.88")) { app.packageManager.packageInstaller.allSessions.isNotEmpty() }
        updateSite.close()
        assertEquals(app.packageName, app.packageManager.packageInstaller.allSessions.single().appPackageName)
        // The download is stored byte for byte under `cacheDir/updates/update-<version>.apk`.
        assertArrayEquals(apk.readBytes(), File(app.cacheDir, "updates/update-0.14.88.apk").readBytes())
    }

    /** The restart command also posts System.exit(0) 2 s later: the looper must not run that far. */
    @Test
    fun restartSchedulesTheSignagePlayersRelaunch() {
        load("first")
        connected()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Picks the first scheduled alarm whose pending intent opens an activity.
        fun relaunch() = alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).isActivity }
        stub.publishUntil(device.id, JSONObject().put("type", "restart").put("reason", "test")) { relaunch() != null }
        val launch = shadowOf(relaunch()!!.operation).savedIntent
        // The relaunch targets `PairingActivity`.
        assertEquals(PairingActivity::class.java.name, launch.component!!.className)
    }

    @Test
    fun theLayoutIsFetchedOnlyWhenTheManifestMoved() = runBlocking {
        // The service is created but not started, so only the repository is exercised.
        val repo = Robolectric.buildService(SignagePlayerService::class.java).also { controller = it }.create().get().contentRepository
        // With no content published, the fetch returns null.
        assertNull(repo.fetchAndCacheIfChanged().getOrThrow())
        val first = load("first")
        assertEquals(first, repo.fetchAndCacheIfChanged().getOrThrow()!!.id)
        // A second fetch with an unchanged manifest returns null, and the cached layout stays
        // active.
        assertNull(repo.fetchAndCacheIfChanged().getOrThrow())
        assertEquals(first, repo.getActiveLayoutNow()!!.id)
        val second = load("second")
        assertEquals(second, repo.fetchAndCacheIfChanged().getOrThrow()!!.id)
        assertEquals(second, repo.getActiveLayoutNow()!!.id)
    }
}
