/*
 * Tests the engine's data rules with fakes and temporary folders instead of a running activity.
 * The rules covered are play-log upload and its hash chain, HTTP error mapping, the JSON wire
 * format, config sync and its disk-space check, media-cache verification, the offline plan, and
 * telemetry deduplication. FakeServer acts as both the PlayerApi and the MediaDownloader. It
 * serves media bytes built from the last segment of the URL, so they match the checksums that item
 * computes. Store keeps the config in memory by parsing whatever ConfigSync saves. Every PlayLog
 * is given an executor that runs its tasks inline, so records are written before the next
 * assertion.
 */
package com.zalberix.player.engine

import com.zalberix.player.cache.ChecksumMismatchException
import com.zalberix.player.cache.MediaCache
import com.zalberix.player.data.ApiException
import com.zalberix.player.data.ConfigItem
import com.zalberix.player.data.ConfigZone
import com.zalberix.player.data.Desired
import com.zalberix.player.data.FetchedConfig
import com.zalberix.player.data.Hardware
import com.zalberix.player.data.HttpPlayerApi
import com.zalberix.player.data.Json
import com.zalberix.player.data.MediaDownloader
import com.zalberix.player.data.OfflinePlan
import com.zalberix.player.data.PlanPlaylist
import com.zalberix.player.data.PlanSegment
import com.zalberix.player.data.PlayerApi
import com.zalberix.player.data.PlayerConfig
import com.zalberix.player.data.PlayerStatus
import com.zalberix.player.data.ScreenAlert
import com.zalberix.player.data.UnauthorizedException
import com.zalberix.player.idleUntil
import com.zalberix.player.plan.OfflinePlanner
import com.zalberix.player.proof.MemoryPlayLogState
import com.zalberix.player.proof.PlayHash
import com.zalberix.player.proof.PlayInfo
import com.zalberix.player.proof.PlayLog
import com.zalberix.player.proof.PlayRecord
import com.zalberix.player.sync.ConfigStore
import com.zalberix.player.sync.ConfigSync
import com.zalberix.player.sync.InsufficientSpaceException
import com.zalberix.player.telemetry.HeartbeatReport
import com.zalberix.player.telemetry.Level
import com.zalberix.player.telemetry.PlayCount
import com.zalberix.player.telemetry.ReportedEvent
import com.zalberix.player.telemetry.Telemetry
import com.zalberix.stub.Content
import com.zalberix.stub.StubServer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KioskEngineRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The checksum and size come from the same "media <id>" bytes that FakeServer.download returns
     * for this URL, so a default item verifies. Passing other bytes gives an item that the cached
     * file no longer matches.
     */
    private fun item(id: Long, bytes: ByteArray = "media $id".toByteArray()) =
        ConfigItem(id, "m$id.png", "IMAGE", "http://x/media/$id", Content.sha256(bytes), bytes.size.toLong(), 0, 5)

    /**
     * A main zone gets id 1 and any other zone id 2.
     */
    private fun zone(main: Boolean, vararg items: ConfigItem) = ConfigZone(if (main) 1 else 2, "z", 0, 0, 50, 100, main, items.toList())

    /**
     * Only the timestamp varies, so the records differ from each other only by at.
     */
    private fun play(at: Long) = PlayInfo(7, 1, "m1.png", "IMAGE", 1, null, null, "Principal", at, 5_000, 5_000, true)

    /** Server with one saved head (playlist 1, version 1); sendPlays answers [playsCode]. */
    private class FakeServer(var config: FetchedConfig? = null) : PlayerApi, MediaDownloader {
        // sendPlays always throws ApiException with this code, so no batch is ever accepted. 500
        // stands for a failure that keeps the batch, and a test can switch it to 400.
        var playsCode = 500
        var heartbeats = 0
        override suspend fun register(token: String, playerVersion: String) = PlayerStatus(7, "ACTIVE", null, null)
        override suspend fun status(token: String) = register(token, "")
        override suspend fun config(token: String) = config ?: throw IOException("no config")
        // Always asks for playlist 1, version 1, which matches the saved head. It counts its calls
        // so a test can wait on them.
        override suspend fun heartbeat(token: String, playerVersion: String, syncedConfigVersion: Long, report: HeartbeatReport,
            planUntilMs: Long, hardware: Hardware?) = Desired(1, 1).also { heartbeats++ }
        override suspend fun sendPlays(token: String, deviceTimeMs: Long, records: List<PlayRecord>): Long =
            throw ApiException(playsCode, "recusado")
        override suspend fun <T> download(token: String, url: String, consume: (InputStream) -> T): T =
            consume(url.substringAfterLast('/').let { "media $it" }.byteInputStream())
    }

    private class Store(var saved: PlayerConfig?) : ConfigStore {
        override fun load() = saved
        override fun save(raw: String) { saved = Json.parseConfig(raw) }
        override fun clear() { saved = null }
    }

    @Test
    fun aRefusedPlayBatchIsDroppedWithAWarningWhileOtherFailuresKeepIt() {
        // Three records at 0, 5 000 and 10 000 ms wait to be uploaded.
        val log = PlayLog(tmp.newFile(), MemoryPlayLogState(), executor = { it.run() })
        repeat(3) { log.record(play(it * 5_000L)) }
        val server = FakeServer()
        val store = Store(PlayerConfig(7, 1, 1, listOf(item(1))))
        val telemetry = Telemetry()
        val engine = PlayerEngine(server, ConfigSync(server, server, MediaCache(tmp.newFolder()), store), store, { "t" }, "1",
            telemetry = telemetry, plays = log)
        // Launched on the main dispatcher, the engine loop advances while the test idles. It is
        // cancelled before the telemetry is read.
        val job = CoroutineScope(Dispatchers.Main).launch { engine.run() }
        idleUntil { server.heartbeats == 2 }
        // While the server answers 500, all three records are still pending after two heartbeats.
        assertEquals(3, log.pendingCount())
        server.playsCode = 400
        idleUntil { log.pendingCount() == 0 }
        job.cancel()
        // A single WARN event must name all three refused records.
        assertTrue(telemetry.snapshot().events.single { it.level == Level.WARN }.message.contains("recusou 3 registro(s)"))
    }

    @Test
    fun httpFailuresMapToUnauthorizedAndApiException() = StubServer().use { stub ->
        val api = HttpPlayerApi({ stub.baseUrl })
        assertThrows(UnauthorizedException::class.java) { runBlocking { api.status("unknown") } }
        // Registering makes the token known, so the config call below reaches the missing-content
        // answer instead of failing authorisation.
        runBlocking { api.register("known", "1") }
        // Nothing published yet: the server answers 404.
        assertEquals(404, assertThrows(ApiException::class.java) { runBlocking { api.config("known") } }.code)
    }

    @Test
    fun theServerTimeDesiredStateAndHeartbeatBodyFollowTheWireFormat() {
        val at = Instant.parse("2026-12-17T23:16:36.123Z").toEpochMilli()
        // Digits past the milliseconds are dropped, and a time with no fraction counts as whole
        // seconds.
        assertEquals(at, Json.parseServerTime("2026-12-17T23:16:36.123456789Z"))
        assertEquals(at - 123, Json.parseServerTime("2026-12-17T23:16:36Z"))
        // A number is taken as seconds, so 1.5 becomes 1 500 ms. An offset form is not accepted
        // and gives 0.
        assertEquals(1_500L, Json.parseServerTime(1.5))
        assertEquals(0L, Json.parseServerTime("2026-12-17T23:16:36+02:00"))
        val desired = Json.parseDesired("""{"playlistId":null,"configVersion":3,"campaignId":5,"planVersion":9,"updateCheckToken":2,
            "diagnosticToken":4,"serverTime":"2026-12-17T23:16:36.123Z","alert":{"id":8,"title":null,"message":" Saída ","remainingSeconds":30}}""")
        // Matching the JSON, the positional values are playlistId, configVersion,
        // updateCheckToken, campaignId, planVersion, serverTime and diagnosticToken, then the
        // alert and its remaining seconds. The message is trimmed, and an alert without a tone
        // gets "URGENT".
        assertEquals(Desired(null, 3, 2, 5, 9, at, 4, ScreenAlert(8, null, "Saída", "URGENT"), 30), desired)
        val config = Json.parseConfig("""{"playlistId":1,"campaignId":null,"items":[],"zones":[{"x":0,"y":0,"width":100,"height":100,
            "fit":"COVER","items":[{"mediaId":2,"type":"IMAGE","url":"u2","position":1},{"mediaId":1,"type":"IMAGE","url":"u1"}]}]}""")
        // The item without a position sorts ahead of the one at position 1.
        assertEquals(listOf(1L, 2L), config.zones.single().items.map { it.mediaId })
        assertEquals(listOf("COVER", null), listOf(config.zones.single().fit, config.campaignId))
        val report = HeartbeatReport(9, listOf(ReportedEvent(1, Level.WARN, "x", 1_500)), listOf(PlayCount(9, 2, 10)))
        // The report's first value becomes currentMediaId and the event id is not sent. Its 1 500
        // ms is written as the ISO instant one second past the epoch, with the half second
        // dropped.
        assertEquals("""{"playerVersion":"v","configVersion":3,"currentMediaId":9,"events":[{"level":"WARN","message":"x",""" +
            """"at":"1970-01-01T00:00:01Z"}],"plays":[{"mediaId":9,"count":2,"seconds":10}]}""", Json.heartbeatBody("v", 3, report).toString())
    }

    @Test
    fun syncFollowsTheServerHeadsAndTheCachedMediaMustFit() = runBlocking {
        val now = System.currentTimeMillis()
        val plan = OfflinePlan(9, now, now + 30 * 86_400_000L, emptyList(), emptyList())
        val store = Store(null)
        val server = FakeServer()
        val dir = tmp.newFolder()
        var free = 0L
        val sync = ConfigSync(server, server, MediaCache(dir), store, freeBytes = { free }, reserveBytes = 10)
        // With nothing saved, any desired state needs a sync.
        assertTrue(sync.needsSync(Desired(1, 1)))
        store.saved = PlayerConfig(7, 1, 1, listOf(item(1)), plan = plan)
        // The saved head is playlist 1, version 1, no campaign, and plan 9 running for 30 days, so
        // only an exact match needs no sync. A new config version, a campaign or a plan version
        // each trigger one.
        assertFalse(sync.needsSync(Desired(1, 1, planVersion = 9)))
        assertTrue(sync.needsSync(Desired(1, 2, planVersion = 9)))
        assertTrue(sync.needsSync(Desired(1, 1, campaignId = 3, planVersion = 9)))
        assertTrue(sync.needsSync(Desired(1, 1, planVersion = 10)))
        store.saved = PlayerConfig(7, 1, 1, listOf(item(1)), plan = plan.copy(untilMs = now + 86_400_000L))
        assertTrue(sync.needsSync(Desired(1, 1, planVersion = 9))) // the plan runs out in a day
        // Version 2 needs media 2 (7 bytes); media nobody needs make room first.
        val raw = """{"playlistId":1,"configVersion":2,"items":[{"mediaId":2,"name":"m2.png","type":"IMAGE","url":"http://x/media/2",
            "checksum":"${item(2).checksum}","fileSize":7}]}"""
        server.config = FetchedConfig(Json.parseConfig(raw), raw)
        File(dir, "5-old.png").writeText("old")
        // 16 free bytes is one short of the 7 needed plus the 10 reserved, so sync throws before
        // the new head is saved.
        free = 16
        assertThrows(InsufficientSpaceException::class.java) { runBlocking { sync.sync("t") } }
        assertEquals(1L, store.saved!!.configVersion)
        // The unneeded old file was removed even though sync failed, and no partial download is
        // left.
        assertTrue(dir.list()!!.isEmpty())
        // 17 is exactly 7 + 10: free space may be used right down to the reserve.
        free = 17
        assertEquals(2L, sync.sync("t").configVersion)
        assertEquals(2L, store.saved!!.configVersion)
        assertTrue(MediaCache(dir).isCached(item(2)))
    }

    @Test
    fun theCacheKeepsOnlyVerifiedCompleteFiles() {
        val dir = tmp.newFolder()
        val cache = MediaCache(dir)
        val good = item(1)
        // Content with the wrong bytes fails the checksum.
        assertThrows(ChecksumMismatchException::class.java) { cache.store(good, "media 2".byteInputStream()) }
        // With no checksum, a size that does not match is also rejected as a checksum mismatch.
        assertThrows(ChecksumMismatchException::class.java) { cache.store(good.copy(checksum = null, fileSize = 99), "media 1".byteInputStream()) }
        // Neither failed store leaves any file behind.
        assertTrue(dir.list()!!.isEmpty())
        assertFalse(cache.isCached(good))
        cache.store(good, "media 1".byteInputStream())
        assertTrue(cache.isCached(good))
        // The same id with a different checksum does not count as cached.
        assertFalse(cache.isCached(item(1, "media 1 v2".toByteArray())))
        File(dir, cache.fileFor(item(3)).name + MediaCache.PART_SUFFIX).writeText("torn")
        File(dir, "4-old.png").writeText("old")
        // Only complete files of the listed items stay. A part file goes even though its item is
        // listed, and an unlisted file goes too.
        cache.retainOnly(listOf(good, item(3)))
        assertEquals(listOf(cache.fileFor(good).name), dir.list()!!.toList())
    }

    @Test
    fun theOfflinePlanPutsTheSegmentsPlaylistInTheMainZone() {
        val plan = OfflinePlan(1, 0, 200, listOf(PlanSegment(0, 100, 5, "A", 10, 2), PlanSegment(100, 200, 6, "B", 11, 3)),
            listOf(PlanPlaylist(10, listOf(item(10))), PlanPlaylist(11, listOf(item(11)))))
        val base = PlayerConfig(7, 1, 1, emptyList(), zones = listOf(zone(true, item(1)), zone(false, item(2))), plan = plan)
        // At 100 the second segment applies, because segments start inclusively. It supplies
        // playlist 11, campaign 6 and version 3.
        val planned = OfflinePlanner.configAt(base, 100)!!
        assertEquals(listOf(11L, 6L, 3L), listOf(planned.playlistId, planned.campaignId, planned.configVersion))
        // Only the main zone's items are replaced by the segment's playlist, and the other zone
        // keeps its own.
        assertEquals(listOf(listOf(item(11)), listOf(item(2))), planned.zones.map { it.items })
        // The plan ends before 200, so no planned config is given at that time.
        assertNull(OfflinePlanner.configAt(base, 200))
    }

    @Test
    fun thePlayLogChainsSurvivesAcknowledgementsAndRestartsAndDropsTheOldest() {
        val file = tmp.newFile()
        var dropped = 0
        val log = PlayLog(file, MemoryPlayLogState(), maxPending = 3, onDropped = { dropped += it }, executor = { it.run() })
        repeat(4) { log.record(play(it * 5_000L)) }
        // With maxPending 3, the fourth record pushes out the oldest one and reports one drop.
        assertEquals(1, dropped)
        val kept = log.pending(10)
        // Sequence numbers start at 1, so the oldest one left is seq 2.
        assertEquals(listOf(2L, 3L, 4L), kept.map { it.seq })
        // Acknowledges everything up to seq 3, leaving only seq 4 pending.
        log.acknowledge(3)
        // A restart that lost the chain state picks it up from the log's tail, past a line torn
        // by a power cut.
        file.appendText("{torn")
        val again = PlayLog(file, MemoryPlayLogState(), executor = { it.run() })
        again.record(play(20_000))
        // The acknowledgement survives in the file: a fresh state still sees only seq 4 and the
        // new record.
        val (fourth, fifth) = again.pending(10)
        assertEquals(kept.last(), fourth)
        assertEquals(5L, fifth.seq)
        assertEquals(fourth.hash, fifth.prevHash)
        // The hash covers the previous hash, the sequence number and the play's fields, which is
        // what links each record to the one before it.
        assertEquals(PlayHash.compute(fourth.hash, 5, 7, 1, "m1.png", "IMAGE", 1, null, "Principal", 20_000, 5_000, 5_000, true), fifth.hash)
        // A third log opened on the file, without the inline executor, reads the same last record
        // back.
        assertEquals(fifth, PlayLog(file, MemoryPlayLogState()).pending(10).last())
    }

    @Test
    fun telemetryDedupesRepeatsAndAcknowledgesOnlyWhatWasSent() {
        var now = 0L
        val telemetry = Telemetry(clock = { now })
        telemetry.event(Level.WARN, "disco cheio")
        telemetry.played(1, 5)
        now = Telemetry.DEDUPE_MS - 1
        // Just inside the window, the same text with spaces around it counts as a repeat and is
        // dropped.
        telemetry.event(Level.WARN, " disco cheio ")
        // The level is part of the key, so the same text as an ERROR is kept.
        telemetry.event(Level.ERROR, "disco cheio")
        val sent = telemetry.snapshot()
        assertEquals(listOf(Level.WARN, Level.ERROR), sent.events.map { it.level })
        now = Telemetry.DEDUPE_MS
        // At exactly DEDUPE_MS the window has passed, and the same warning counts as new.
        telemetry.event(Level.WARN, "disco cheio")
        telemetry.played(1, 5)
        // Removes only what the snapshot held: the two events sent and the first play.
        telemetry.acknowledge(sent)
        val next = telemetry.snapshot()
        assertEquals(listOf(now), next.events.map { it.atMillis })
        // Only the play recorded after the snapshot remains, with a count of 1 over 5 seconds.
        assertEquals(listOf(PlayCount(1, 1, 5)), next.plays)
    }
}
