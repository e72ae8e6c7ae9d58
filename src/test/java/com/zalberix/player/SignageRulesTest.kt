/*
 * Robolectric checks of separate player rules: MQTT payload parsing, choosing a clock offset, how
 * the app's Gson reads doubles, least-recently-used eviction in the media cache on an in-memory
 * Room database, and the pairing view model's expiry parsing and error text. The pairing model's
 * private helpers are reached by reflection through call. Renaming one of them or changing its
 * parameter type therefore breaks these tests only when they run, not when they compile.
 */
package com.zalberix.player

import androidx.room.Room
import com.google.gson.JsonParseException
import com.zalberix.player.data.local.AppDatabase
import com.zalberix.player.data.local.entity.CachedMediaEntity
import com.zalberix.player.data.remote.SignageApiService
import com.zalberix.player.data.remote.dto.ZoneDto
import com.zalberix.player.data.repository.MediaCacheRepository
import com.zalberix.player.di.AppModule
import com.zalberix.player.service.MqttCommand
import com.zalberix.player.service.MqttManager
import com.zalberix.player.ui.pairing.PairingViewModel
import com.zalberix.player.util.ClockSync
import com.zalberix.player.util.SecurePrefs
import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
class SignageRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun mqttMessagesParseIntoCommandsAndBadOnesAreDropped() {
        assertEquals(MqttCommand.UpdateContent("l1", 5L, true, null, true), MqttManager.parse(
            """{"type": "update_content", "layoutId": "l1", "syncTimestamp": 5, "forceRefresh": true, "prefetch": true}"""))
        // A null layoutId alone must give the same command as the no-argument constructor, so
        // every absent field takes that constructor's default.
        assertEquals(MqttCommand.UpdateContent(), MqttManager.parse("""{"type": "update_content", "layoutId": null}"""))
        assertEquals(MqttCommand.QuickPlay("l2", 30, "", null), MqttManager.parse("""{"type": "quick_play", "layoutId": "l2", "durationSeconds": 30}"""))
        assertEquals(MqttCommand.DisplayMessage("hi", 2_000), MqttManager.parse("""{"type": "display_message", "text": "hi", "durationMs": 2000}"""))
        // Command types the parser does not handle and text that is not JSON both come back as
        // null instead of throwing.
        listOf("""{"type": "reboot"}""", """{"type": "screenshot"}""", "not json").forEach { assertNull(MqttManager.parse(it)) }
    }

    @Test
    fun clockSyncTrustsTheShortestRoundTrip() {
        val clock = ClockSync()
        // With no sample recorded, server time passes through unchanged.
        assertEquals(10_000L, clock.toLocalTime(10_000))
        clock.recordSample(t0 = 1_000, deviceMs = 1_400, serverMs = 8_200) // offset 7 000, slow
        clock.recordSample(t0 = 2_000, deviceMs = 2_100, serverMs = 7_050) // offset 5 000, fast
        // The second sample has a round trip of 100 ms against 400 ms for the first, so its offset
        // wins. The noted offsets are serverMs minus the midpoint of t0 and deviceMs, for example
        // 7 050 - 2 050 = 5 000, and 10 000 - 5 000 gives the local time.
        assertEquals(5_000L, clock.toLocalTime(10_000))
    }

    @Test
    fun gsonReadsDoublesGivenAsNumbersOrNumericStrings() {
        val gson = AppModule.provideGson()
        // Numeric strings, even with spaces around them, read as doubles just like plain numbers.
        val zone = gson.fromJson("""{"xPercent": "12.5", "yPercent": 30, "widthPercent": " 50 ", "heightPercent": 50.5}""", ZoneDto::class.java)
        assertEquals(listOf(12.5, 30.0, 50.0, 50.5), listOf(zone.xPercent, zone.yPercent, zone.widthPercent, zone.heightPercent))
        // A non-numeric string fails the whole parse instead of becoming zero or null.
        assertThrows(JsonParseException::class.java) { gson.fromJson("""{"xPercent": "left"}""", ZoneDto::class.java) }
    }

    @Test
    fun cacheEvictsLeastRecentlyUsedUnprotectedMediaDownTo500Mb() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
        val dao = db.cachedMediaDao()
        val repo = MediaCacheRepository(app, dao)
        // mb shl 20 turns megabytes into bytes, and lastAccessedAt 1 to 4 makes a the oldest entry
        // and d the newest. The files hold only their id, so eviction must go by the recorded size
        // and not by the file's length.
        val files = mapOf("a" to 200L, "b" to 200L, "c" to 150L, "d" to 100L).entries.mapIndexed { i, (id, mb) ->
            val file = File(app.filesDir, id).apply { writeText(id) }
            dao.upsert(CachedMediaEntity(id, file.path, "image/png", mb shl 20, lastAccessedAt = i + 1L, downloadedAt = 0))
            id to file
        }.toMap()
        repo.localPathFor("b") // played again: now the most recent
        // The sizes add up to 650 MB. After b's access the order is a, c, d, b. Because a is
        // protected, c is evicted first, and dropping its 150 MB reaches exactly 500 MB, so
        // eviction stops and d survives.
        repo.evictIfNeeded(protectedIds = setOf("a"))
        assertEquals(listOf(true, true, false, true), files.values.map { it.exists() })
        // The rows left stay in LRU order, with the protected a still first.
        assertEquals(listOf("a", "d", "b"), dao.getAllOrderedByLru().map { it.mediaId })
        db.close()
    }

    /**
     * The service is built but never called, because only the model's private helpers run.
     */
    private val pairing = PairingViewModel(Retrofit.Builder().baseUrl("http://localhost/").build().create(SignageApiService::class.java), SecurePrefs(app))

    /**
     * Finds a declared method with exactly one parameter of the given type and invokes it on
     * pairing.
     */
    private fun call(name: String, type: Class<*>, arg: Any?) =
        PairingViewModel::class.java.getDeclaredMethod(name, type).apply { isAccessible = true }.invoke(pairing, arg)

    @Test
    fun pairingReadsTheExpiryFormatsAndExplainsErrors() {
        val ten = Instant.parse("2030-01-01T10:00:00Z").toEpochMilli()
        assertEquals(ten + 250, call("parseExpiresAt", String::class.java, "2030-01-01T10:00:00.250Z"))
        assertEquals(ten, call("parseExpiresAt", String::class.java, "2030-01-01T10:00:00Z"))
        // An offset form is converted to UTC, so two hours ahead at noon is the same instant as
        // the value above.
        assertEquals(ten, call("parseExpiresAt", String::class.java, "2030-01-01T12:00:00+02:00"))
        // An unparseable value falls back to about ten minutes from now. The range leaves 5 s of
        // slack for the time the call takes.
        val fallback = call("parseExpiresAt", String::class.java, "soon") as Long - System.currentTimeMillis()
        assertTrue(fallback in 595_000..600_000)

        fun explain(t: Throwable?) = call("friendlyError", Throwable::class.java, t)
        assertEquals("Could not connect to server", explain(null))
        assertEquals("Cannot reach server — check internet connection", explain(UnknownHostException("Unable to resolve host \"x\"")))
        assertEquals("Server took too long to respond — check your network", explain(SocketTimeoutException("timeout")))
        // Other exceptions show their simple class name in brackets, followed by their message.
        assertEquals("[IllegalStateException] Server returned no pairing data", explain(IllegalStateException("Server returned no pairing data")))
    }
}
