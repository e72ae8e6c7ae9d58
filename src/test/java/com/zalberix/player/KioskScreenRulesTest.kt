/*
 * Pins down the rules behind the kiosk screen with direct checks on geometry, rotated layout,
 * alerts, widget pages and storage, live queues, refresh, diagnostics, error wording and memory
 * choices. The widget tests share three helpers. widget builds a WIDGET item whose URL ends in its
 * id. Api is a PlayerApi fake that answers only widgetData. queue builds a server envelope holding
 * a list of calls. Time comes from injected fixed clocks, and files go to a TemporaryFolder.
 */
package com.zalberix.player

import android.content.ComponentCallbacks2
import android.view.View
import android.view.View.MeasureSpec
import androidx.media3.common.PlaybackException
import com.zalberix.player.alert.AlertLook
import com.zalberix.player.data.ApiException
import com.zalberix.player.data.ConfigItem
import com.zalberix.player.data.ConfigZone
import com.zalberix.player.data.Hardware
import com.zalberix.player.data.PixelRect
import com.zalberix.player.data.PlayerApi
import com.zalberix.player.data.PlayerConfig
import com.zalberix.player.data.ScreenOrientation
import com.zalberix.player.data.UnauthorizedException
import com.zalberix.player.data.WidgetSpec
import com.zalberix.player.data.ZoneGeometry
import com.zalberix.player.diagnostics.Diagnostics
import com.zalberix.player.diagnostics.DiagnosticsInput
import com.zalberix.player.errors.ErrorMessages
import com.zalberix.player.errors.ErrorReporter
import com.zalberix.player.memory.MemoryProfile
import com.zalberix.player.memory.TrimLevels
import com.zalberix.player.sync.InsufficientSpaceException
import com.zalberix.player.telemetry.HeartbeatReport
import com.zalberix.player.time.TrustedClock
import com.zalberix.player.widget.Beeper
import com.zalberix.player.widget.LiveWidgetFeed
import com.zalberix.player.widget.WidgetAssets
import com.zalberix.player.widget.WidgetHost
import com.zalberix.player.widget.WidgetRefresher
import com.zalberix.player.widget.WidgetStore
import com.zalberix.player.widget.WidgetTemplate
import java.io.File
import java.net.UnknownHostException
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.RuntimeEnvironment

/** The rules the kiosk screen rests on. */
@RunWith(RobolectricTestRunner::class)
class KioskScreenRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun widget(id: Long, kind: String, settings: String = "{}") =
        ConfigItem(id, kind, "WIDGET", "http://s/api/player/widgets/$id", null, 0, 0, 10, WidgetSpec(kind, settings))

    /** Widget data API answering from [answer] (url -> envelope, or a throw). */
    private class Api(val answer: (String) -> String) : PlayerApi {
        override suspend fun register(token: String, playerVersion: String) = TODO()
        override suspend fun status(token: String) = TODO()
        override suspend fun config(token: String) = TODO()
        override suspend fun heartbeat(token: String, playerVersion: String, syncedConfigVersion: Long,
            report: HeartbeatReport, planUntilMs: Long, hardware: Hardware?) = TODO()
        override suspend fun widgetData(token: String, url: String) = answer(url)
    }

    /**
     * For example, queue("A1" to 1) gives serverTimeMs 5000 and data.calls holding one call: label
     * A1, calledAtMs 1000, callCount 1.
     */
    private fun queue(vararg calls: Pair<String, Int>) = JSONObject().put("serverTimeMs", 5_000L).put("data", JSONObject()
        .put("calls", JSONArray(calls.map { JSONObject().put("label", it.first).put("calledAtMs", 1_000).put("callCount", it.second) }))).toString()

    @Test
    fun orientationTurnsTheScreenAndZonesShareTheirEdges() {
        val turns = listOf("AUTO", "LANDSCAPE", "LANDSCAPE_FLIPPED", "PORTRAIT_TOP_RIGHT", "PORTRAIT_TOP_LEFT", "portrait_top_left")
            .map { ScreenOrientation.rotationDegrees(it, displayPortrait = false) to ScreenOrientation.rotationDegrees(it, displayPortrait = true) }
        // LANDSCAPE turns 90° only on a portrait display, and LANDSCAPE_FLIPPED turns 180° or
        // 270°. The two portrait names turn 270° and 90° on a landscape display and 0° on a
        // portrait one. Lower-case "portrait_top_left" acts like AUTO.
        assertEquals(listOf(0 to 0, 0 to 90, 180 to 270, 270 to 0, 90 to 0, 0 to 0), turns)
        assertEquals(listOf(true, false, true), listOf(ScreenOrientation.contentPortrait("PORTRAIT_TOP_LEFT", false),
            ScreenOrientation.contentPortrait("LANDSCAPE_FLIPPED", true), ScreenOrientation.contentPortrait("AUTO", true)))
        assertEquals(listOf(false, true, false, true), listOf(0, 90, 180, 270).map(ScreenOrientation::swapsAxes))

        fun zone(x: Int, w: Int, y: Int = 0, h: Int = 100) = ConfigZone(1, "z", x, y, w, h, false, emptyList())
        // PixelRect here is left, top, width, height. 33% of 1920 is 633.6, rounded to 634. The
        // next zone starts at 634 with width 1286 and ends at 1920, with no gap or overlap.
        assertEquals(PixelRect(0, 0, 634, 1080), ZoneGeometry.rect(zone(0, 33), 1920, 1080))
        assertEquals(PixelRect(634, 0, 1286, 1080), ZoneGeometry.rect(zone(33, 67), 1920, 1080))
        // A zero-size zone at the centre still gets a 1×1 rect at 960, 540.
        assertEquals(PixelRect(960, 540, 1, 1), ZoneGeometry.rect(zone(50, 0, 50, 0), 1920, 1080))
    }

    @Test
    fun rotatedFrameLaysTheChildOnSwappedAxesAroundItsCentre() {
        val frame = RotatedFrame(RuntimeEnvironment.getApplication())
        val child = View(frame.context)
        frame.addView(child)
        frame.degrees = 90
        frame.measure(MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY))
        frame.layout(0, 0, 1920, 1080)
        // At 90° the child is measured with swapped sides, 1080×1920, and centred. Its left is
        // (1920 − 1080) / 2 = 420 and its top is (1080 − 1920) / 2 = −420, so rotating it about
        // its centre covers the frame.
        assertEquals(listOf(420, -420, 1080, 1920, 90f), listOf(child.left, child.top, child.width, child.height, child.rotation))
        frame.degrees = 180
        // This is checked straight after the assignment, with no measure or layout call, so a new
        // angle takes effect at once. At 180° the frame keeps its own axes.
        assertEquals(listOf(0, 0, 1920, 1080, 180f), listOf(child.left, child.top, child.width, child.height, child.rotation))
    }

    @Test
    fun alertLookColoursByToneAndHeadsInCapitals() {
        // Tones match regardless of case, and an empty tone gets the same colour as URGENT.
        assertEquals(listOf(0xFFB45309.toInt(), 0xFF5B21B6.toInt(), 0xFFB3261E.toInt(), 0xFFB3261E.toInt()),
            listOf("warning", "INFO", "URGENT", "").map(AlertLook::background))
        assertEquals(listOf("ATENÇÃO", null, null), listOf(" Atenção ", "  ", null).map(AlertLook::heading))
    }

    @Test
    fun widgetPageIsTheTemplateMountedWithItsSafelyEmbeddedModel() {
        val template = WidgetTemplate.assemble("<style>/*__CSS__*/</style><script>/*__JS__*/</script>", "b{}", "var S;")
        // The CSS and JS markers are replaced, and a start marker is appended after the script.
        assertEquals("<style>b{}</style><script>var S;\n/*__START__*/</script>", template)
        val store = WidgetStore(tmp.newFolder())
        // "</" would end the script element early, and U+2028 is a line break to older JavaScript
        // parsers, so both must come out escaped.
        val data = JSONObject().put("text", "</script><b>\u2028")
        val envelope = JSONObject().put("data", data).toString()
        store.saveResponse(1, envelope)
        store.saveResponse(2, envelope)
        val clock = TrustedClock(elapsedRealtime = { 0L }, wallClock = { 42L })
        val host = WidgetHost(object : WidgetAssets { override fun template() = template }, store, clock)
        val html = host.html(widget(1, "NEWS", """{"size": 3}"""))
        val model = html.substringAfter("Smartplay.start(").substringBefore(");</script>")
        assertFalse(html, model.contains("</") || model.contains("\u2028"))
        assertEquals("""{"kind":"NEWS","settings":{"size":3},"data":{"text":"<\/script><b>\u2028"},"nowMs":42}""", model)
        // A widget that needs no data mounts without it.
        assertTrue(host.html(widget(2, "CLOCK", "not json")).contains("""Smartplay.start({"kind":"CLOCK","settings":{},"data":null,"nowMs":42});"""))
        // A widget with no WidgetSpec cannot be mounted.
        assertThrows(IllegalStateException::class.java) { host.html(widget(3, "X").copy(widget = null)) }
    }

    @Test
    fun widgetStoreKeepsTheLastGoodSnapshotAndPrunes() {
        val dir = tmp.newFolder()
        // The fixed wall time 7 becomes each snapshot's receivedAtMs.
        val store = WidgetStore(dir, wall = { 7L })
        assertTrue(store.saveResponse(1, """{"data": {"v": 1}}"""))
        // A data value that is not an object is refused, and so is a body that is not JSON. In
        // both cases the last good snapshot for id 1 stays.
        assertFalse(store.saveResponse(1, """{"data": [1]}"""))
        assertFalse(store.saveResponse(1, "<html>portal</html>"))
        assertEquals(listOf("""{"v":1}""", 7L), store.load(1)!!.let { listOf(it.data.toString(), it.receivedAtMs) })
        File(dir, "2.json").writeText("{torn")
        File(dir, "3.json.tmp").writeText("{}")
        // A torn file reads as null and is deleted.
        assertNull(store.load(2))
        assertFalse(File(dir, "2.json").exists())
        assertTrue(store.saveResponse(4, """{"data": {}}"""))
        // This drops every other id's file and the stray .tmp, leaving only 4.json.
        store.retainOnly(setOf(4))
        assertEquals(listOf("4.json"), dir.list()!!.toList())
    }

    @Test
    fun liveQueueBeepsOnceForEachNewCallWithSoundOn() = runBlocking<Unit> {
        var answer = queue("A1" to 1)
        var beeps = 0
        val clock = TrustedClock(elapsedRealtime = { 0L }, wallClock = { 0L })
        val feed = LiveWidgetFeed(Api { answer }, { "t" }, WidgetStore(tmp.newFolder()), clock, object : Beeper { override fun beep() { beeps++ } })
        val item = widget(9, "QUEUE")
        // The first fetch only sets the baseline, so A1 does not beep. The result keeps data and
        // gives serverTimeMs as nowMs.
        assertEquals("""{"data":{"calls":[{"label":"A1","calledAtMs":1000,"callCount":1}]},"nowMs":5000}""", feed.fetch(item))
        feed.fetch(item)
        assertEquals(0, beeps)
        answer = queue("B2" to 1, "A1" to 1)
        feed.fetch(item)
        answer = queue("B2" to 2, "A1" to 1)
        // The new B2 gave the first beep. B2's callCount rising to 2 counts as a new call and
        // gives the second, and the repeat on the next line adds none.
        feed.fetch(item)
        feed.fetch(item)
        assertEquals(2, beeps)
        answer = """{"data": "nope"}"""
        // A data value that is not an object yields null.
        assertNull(feed.fetch(item))
        val mute = widget(10, "QUEUE", """{"sound": false}""")
        answer = queue()
        // The empty queue sets widget 10's baseline, so C3 would count as new. It stays silent
        // only because sound is false.
        feed.fetch(mute)
        answer = queue("C3" to 1)
        feed.fetch(mute)
        assertEquals(2, beeps)
    }

    @Test
    fun widgetRefreshSkipsFailuresButPassesOnA401() = runBlocking<Unit> {
        val store = WidgetStore(tmp.newFolder())
        store.saveResponse(99, """{"data": {}}""")
        val config = PlayerConfig(1, 1, 1, listOf(widget(1, "WEATHER"), widget(2, "RATES"), widget(3, "CLOCK")))
        val ok = WidgetRefresher(Api { url -> if (url.endsWith("/2")) throw ApiException(503, "x") else """{"data": {"u": "$url"}}""" }, store)
        // WEATHER is stored and RATES fails with 503 and is skipped. CLOCK is not counted, so the
        // result is one.
        assertEquals(1, ok.refresh("t", config))
        // The snapshot for id 99 is pruned because that id is not in the config.
        assertNull(store.load(99))
        assertEquals("http://s/api/player/widgets/1", store.load(1)!!.data.getString("u"))
        assertThrows(UnauthorizedException::class.java) {
            // A 401 escapes refresh instead of being skipped. The inner runBlocking is needed
            // because assertThrows takes a plain lambda.
            runBlocking { WidgetRefresher(Api { throw UnauthorizedException() }, store).refresh("t", config) }
        }
    }

    @Test
    fun diagnosticsReportMarksWhatIsWrong() {
        val input = DiagnosticsInput("1.0", "TV", "14", 2048, "http://s", true, 120, 200, 10, 0, 1_700_000_000_000,
            0, 0, bootOk = true, overlayOk = true, installOk = true)
        val good = Diagnostics.build(input, TimeZone.getTimeZone("UTC"))
        assertEquals(0, good.issues)
        assertTrue(good.text(), good.text().startsWith("Norvel Player 1.0 | Android 14 | TV | RAM 2048 MB\nServidor: http://s\nGerado em 14/11 22:13\nOK Internet"))
        assertTrue(good.text().contains("OK Servidor: respondeu há 2 min") && good.text().contains("nenhuma desde que o Player abriu"))
        val bad = Diagnostics.build(input.copy(internet = false, contactAgoSec = 121, freeMb = 199, missingFiles = 2, missingMb = 3,
            installOk = false, lastSyncAtMs = 1_700_000_000_000 - 5_400_000))
        // 5,400,000 ms is 90 minutes, which is worded as 1 h 30 min.
        assertEquals(5, bad.issues)
        assertTrue(bad.text(), bad.text().contains("!! Espaço livre: 199 MB (conteúdo guardado: 10 MB) POUCO ESPAÇO") &&
            bad.text().contains("(há 1 h 30 min)") && bad.text().contains("!! A baixar: FALTAM 2 arquivo(s), 3 MB"))
        // Negative values clamp to 0 s. Below 90 the value stays in seconds. After that come whole
        // minutes rounded down (90 gives 1 min, 3599 gives 59 min), then hours from 3600. 90,000
        // s, which is 25 hours, gives 1 day.
        assertEquals(listOf("0 s", "89 s", "1 min", "59 min", "1 h 0 min", "1 dia(s)"),
            listOf(-5L, 89, 90, 3599, 3600, 90_000).map(Diagnostics::duration))
    }

    @Test
    fun errorsAreWordedAndShownOncePerWindow() {
        var now = 1_000L
        val reporter = ErrorReporter(clock = { now })
        val shown = mutableListOf<String>()
        reporter.sink = { shown += it }
        assertTrue(reporter.report("a"))
        now = 300_999
        // 299,999 ms after the first report, a repeat of "a" is held back.
        assertFalse(reporter.report("a"))
        assertTrue(reporter.report("b", repeatAfterMs = 0))
        now = 301_000
        // Exactly 300,000 ms after the first report, "a" shows again, so the default window is
        // over at that mark.
        assertTrue(reporter.report("a"))
        assertEquals(listOf("a", "b", "a"), shown)

        // InsufficientSpaceException with 3 MiB and 1 MiB gives the 2 MB shortfall, prefixed by
        // the label passed to describe.
        assertEquals(listOf(
            "Sem acesso à internet ou o endereço do servidor não foi encontrado. Verifique a rede da TV.",
            "O servidor encontrou um erro (HTTP 503). Tentarei de novo.",
            "Item não encontrado no servidor (HTTP 404).",
            "Este aparelho não é mais reconhecido pelo servidor (removido ou desativado no painel).",
            "Servidor: Não há espaço na TV para baixar o conteúdo novo (faltam 2 MB). Continuo exibindo o anterior; apague mídias grandes que não usa mais ou use arquivos menores.",
            "Falha de comunicação com o servidor: EOF.",
            "Erro inesperado (IllegalStateException: x).",
        ), listOf(UnknownHostException("h"), ApiException(503, ""), ApiException(404, ""), UnauthorizedException(),
            InsufficientSpaceException(3 * 1048576L, 1048576L), java.io.EOFException("EOF"), IllegalStateException("x"))
            .map { if (it is InsufficientSpaceException) ErrorMessages.describe("Servidor", it) else ErrorMessages.describe(it) })
        // Playback errors go by the player library's own codes.
        val cantPlay = "este aparelho não consegue tocar este vídeo (formato ou tamanho acima do que ele aguenta; " +
            "por exemplo HEVC/H.265, 4K ou HDR). Reenvie em H.264 de até 1080p"
        // An unsupported format, a format exceeding capabilities and a failed decoder init all
        // share the re-encode advice. A failed decoder query falls back to a generic message
        // naming the code.
        assertEquals(listOf(cantPlay, cantPlay, cantPlay, "falha ao reproduzir o vídeo (ERROR_CODE_DECODER_QUERY_FAILED)"),
            listOf(PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED, PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED)
                .map { ErrorMessages.playbackFailure(it, PlaybackException.getErrorCodeName(it)) })
        assertTrue(ErrorMessages.playbackFailure(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND, "").startsWith("o arquivo do vídeo não está mais"))
    }

    @Test
    fun memoryProfileAndTrimLevels() {
        // By argument position: true first means low. 96 in the second position is low but 97 is
        // not. 1200 in the third is low but 1201 is not. All zeros are not low.
        assertEquals(listOf(true, true, false, true, false, false), listOf(
            MemoryProfile.choose(true, 512, 4096), MemoryProfile.choose(false, 96, 4096), MemoryProfile.choose(false, 97, 4096),
            MemoryProfile.choose(false, 256, 1200), MemoryProfile.choose(false, 256, 1201), MemoryProfile.choose(false, 0, 0),
        ).map { it.low })
        // Moderate pressure releases nothing, while running low, critical and UI hidden all
        // release.
        assertEquals(listOf(false, true, true, true), listOf(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, TrimLevels.RUNNING_LOW,
            TrimLevels.RUNNING_CRITICAL, TrimLevels.UI_HIDDEN).map(TrimLevels::shouldRelease))
    }
}
