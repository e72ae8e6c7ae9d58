/*
 * Drives the kiosk `MainActivity` under Robolectric against a `StubServer` and checks five things:
 * activation, config sync with checksum-verified cached media, fallback to the saved offline plan
 * while the server is unreachable, telemetry and hash-chained play records carried on heartbeats,
 * and re-registration once the server forgets the device. `launchKiosk` builds the start intent,
 * and `playingKiosk` takes the player all the way from sample content to the `Playing` state.
 * Every test starts from `playingKiosk`, and `tearDown` closes the stub after each one.
 */
package com.zalberix.player.engine

import android.content.Intent
import android.widget.TextView
import com.zalberix.player.MainActivity
import com.zalberix.player.R
import com.zalberix.player.data.Settings
import com.zalberix.player.idleUntil
import com.zalberix.player.proof.PlayHash
import com.zalberix.stub.Content
import com.zalberix.stub.StubServer
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Launches the kiosk player against [stub] (plus [extras]) as the launcher would. */
internal fun launchKiosk(stub: StubServer, vararg extras: Pair<String, String>): MainActivity {
    // Extras go on after `server_url`, so a pair keyed `server_url` in `extras` replaces the
    // stub's URL.
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("server_url", stub.baseUrl)
    extras.forEach { (k, v) -> intent.putExtra(k, v) }
    // `setup()` takes the activity through create, start and resume before returning it.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** The kiosk player, activated on [stub] with the sample content, once it plays. */
internal fun playingKiosk(stub: StubServer, vararg extras: Pair<String, String>): MainActivity {
    stub.loadContent(File("stubs/sample"))
    val activity = launchKiosk(stub, *extras)
    // The kiosk registers itself first. Activation needs the id of that registration, and
    // `single()` on the next line fails unless exactly one device is registered.
    idleUntil { stub.kioskDevices().isNotEmpty() }
    stub.setKioskStatus("ACTIVE", deviceId = stub.kioskDevices().single().id)
    idleUntil { activity.engine.state.value is EngineState.Playing }
    return activity
}

/**
 * The cast throws unless the engine is currently `Playing`, so this is only valid after
 * `playingKiosk` has returned.
 */
private val MainActivity.playing get() = (engine.state.value as EngineState.Playing).config

@RunWith(RobolectricTestRunner::class)
class KioskEngineTest {
    private val stub = StubServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = stub.close()

    @Test
    fun syncsConfigAndVerifiedMediaThenPlaysIt() {
        val activity = playingKiosk(stub)
        assertTrue(stub.heartbeats.isNotEmpty())
        val saved = Settings(app).load()!!
        // The main zone must list the sample's items in their configured order.
        assertEquals(listOf("sunrise.png", "ocean.png"), activity.playing.zones.first { it.main }.items.map { it.name })
        assertEquals(saved.configVersion, activity.playing.configVersion)
        // Every file of the config and of the offline plan sits in the cache under its checksum.
        val files = File(app.filesDir, "media").listFiles()!!.associateBy { it.name.substringBefore('-').toLong() }
        val items = saved.retainable().filter { it.hasFile }
        // Three items with files are expected across the config and the offline plan together.
        assertEquals(3, items.size)
        // `getValue` throws when an item has no cached file, so a missing download fails here as
        // well as a checksum mismatch.
        items.forEach { assertEquals(it.checksum, Content.sha256(files.getValue(it.mediaId).readBytes())) }
    }

    @Test
    fun withoutTheServerTheSavedOfflinePlanDecidesWhatIsOnAirUntilContactReturns() {
        val activity = playingKiosk(stub)
        val mainItems = { activity.playing.zones.first { it.main }.items.map { it.name } }
        val settings = Settings(app)
        // `ServerSocket(0)` takes a free port and `use` closes it at once, so the new URL points
        // at a port where nothing listens.
        settings.serverUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } // the network is gone
        // Time advances in one-second steps until the offline plan has switched the campaign.
        idleUntil(stepMs = 1_000) { activity.playing.campaignName == "Agenda da noite" }
        assertEquals(listOf("forest.png"), mainItems())
        settings.serverUrl = stub.baseUrl
        // Once the URL points at the stub again, the synced config comes back on air.
        idleUntil(stepMs = 1_000) { mainItems() == listOf("sunrise.png", "ocean.png") }
        assertEquals("Boas-vindas", activity.playing.campaignName)
    }

    @Test
    fun telemetryAndHashChainedPlaysRideTheHeartbeat() {
        val activity = playingKiosk(stub)
        // `nanoTime` makes the marker unique, so only this test's alert can match it.
        val marker = "Teste ${System.nanoTime()}"
        stub.setAlert(marker, seconds = 5)
        val device = stub.kioskDevices().single()
        idleUntil(stepMs = 500) {
            // At least two plays are awaited, so the chain check below covers a link between two
            // records.
            stub.plays.size >= 2 && stub.heartbeats.any { hb ->
                hb.optJSONArray("events")?.toString()?.contains(marker) == true
            }
        }
        val beats = stub.heartbeats.toList()
        val main = activity.playing.zones.first { it.main }.items.map { it.mediaId }
        assertTrue(beats.any { it.optLong("currentMediaId") in main })
        // Missing arrays or keys give null, and `== true` treats them as a failed match instead of
        // throwing.
        assertTrue(beats.any { hb -> hb.optJSONArray("plays")?.getJSONObject(0)?.getInt("count")?.let { it >= 1 } == true })
        // The chain starts at GENESIS and every hash recomputes from its record.
        var prev = PlayHash.GENESIS
        stub.plays.toList().forEach { r: JSONObject ->
            assertEquals(prev, r.getString("prevHash"))
            // Each record's hash is recomputed from the previous hash plus its fields. An absent
            // `campaignId` reads as 0 through `optLong`.
            prev = PlayHash.compute(
                prev, r.getLong("seq"), device.id, r.getLong("mediaId"), r.getString("mediaName"), r.getString("mediaType"),
                r.getLong("playlistId"), r.optLong("campaignId"), r.getString("zoneName"), r.getLong("startedAtMs"),
                r.getLong("durationMs"), r.getLong("plannedMs"), r.getBoolean("completed"),
            )
            assertEquals(prev, r.getString("hash"))
        }
        // What the server acknowledged leaves the log once its reply is in; only later plays wait there.
        idleUntil { File(app.filesDir, "playlog.jsonl").readLines().all { JSONObject(it).getLong("seq") > stub.plays.size } }
    }

    @Test
    fun anUnknownTokenRegistersAgain() {
        val activity = playingKiosk(stub)
        val old = stub.kioskDevices().single()
        stub.forgetKiosk(old.id)
        // Waits for both a fresh registration on the stub and the engine's return to
        // `WaitingActivation`.
        idleUntil { stub.kioskDevices().isNotEmpty() && activity.engine.state.value is EngineState.WaitingActivation }
        val again = stub.kioskDevices().single()
        // The token survives re-registration while the id changes, the screen shows the new
        // activation code, and the saved settings are cleared, so `load()` returns null.
        assertEquals(old.token, again.token)
        assertTrue(again.id != old.id)
        assertEquals(again.code, activity.findViewById<TextView>(R.id.code).text.toString())
        assertNull(Settings(app).load())
    }
}
