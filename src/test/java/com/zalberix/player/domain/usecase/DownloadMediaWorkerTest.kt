/*
 * Runs DownloadMediaWorker through a real WorkManager against the stub server, to check that a
 * download lands in the media cache and which failures are retried. Each test instance builds a
 * content folder with two sample images, publishes it, and maps media ids to file names from the
 * stub's answer. Before any work is enqueued, setUp clears WorkManager's static instance and saves
 * a freshly paired device in the app's prefs.
 */
package com.zalberix.player.domain.usecase

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.zalberix.player.contentDir
import com.zalberix.player.idleUntil
import com.zalberix.player.pairWith
import com.zalberix.player.pairedDevice
import com.zalberix.player.resetWorkManager
import com.zalberix.stub.StubServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadMediaWorkerTest {
    private val stub = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    private val dir = contentDir("""{"items": [{"file": "forest.png"}, {"file": "ocean.png"}]}""")
    private val media = stub.loadContent(dir).getJSONObject("media").let { m -> m.keys().asSequence().associateWith { m.getString(it) } }
    /**
     * Throws if the name was not published, because first finds no match.
     */
    private fun idOf(name: String) = media.entries.first { it.value == name }.key

    @Before
    fun setUp() {
        // Must come before the first getInstance, or WorkManager would keep the instance built for
        // an earlier test's application.
        resetWorkManager()
        app.pairWith(stub, stub.pairedDevice())
    }

    @After
    fun tearDown() = stub.close()

    /** Runs a download through WorkManager (and so the app's HiltWorkerFactory) to its first outcome. */
    private fun download(id: String, size: Long): WorkInfo {
        val request = OneTimeWorkRequestBuilder<DownloadMediaWorker>().setInputData(workDataOf(
            "media_id" to id, "media_type" to "image", "mime_type" to "image/png", "file_size" to size)).build()
        val wm = WorkManager.getInstance(app)
        wm.enqueue(request)
        var info: WorkInfo? = null
        // Stops at the first outcome: either a finished state, or ENQUEUED after at least one
        // attempt, which is how a worker's request to retry shows.
        idleUntil { info = wm.getWorkInfoById(request.id).get(); info!!.state.isFinished || (info!!.state == WorkInfo.State.ENQUEUED && info!!.runAttemptCount > 0) }
        return info!!
    }

    /**
     * The file where the worker is expected to cache an image, named by its media id.
     */
    private fun cacheFile(id: String) = File(app.filesDir, "media_cache/images/$id.png")

    @Test
    fun workManagerCreatesTheWorkerWhichCachesTheMediaAndReusesIt() {
        val forest = File(dir, "forest.png")
        assertEquals(WorkInfo.State.SUCCEEDED, download(idOf("forest.png"), forest.length()).state)
        assertArrayEquals(forest.readBytes(), cacheFile(idOf("forest.png")).readBytes())
        forest.delete() // the server could no longer send it (HTTP 500)
        // The source is gone, so this second run can only succeed from the cached copy, and the
        // wrong size passed does not fail it.
        assertEquals(WorkInfo.State.SUCCEEDED, download(idOf("forest.png"), 1).state)
    }

    @Test
    fun clientErrorsFailWhileServerErrorsAndSizeMismatchesRetry() {
        // An id the stub does not know fails outright, with no retry.
        assertEquals(WorkInfo.State.FAILED, download("999", 10).state)
        File(dir, "forest.png").delete()
        download(idOf("forest.png"), 10).let { assertEquals(WorkInfo.State.ENQUEUED to 1, it.state to it.runAttemptCount) }
        val ocean = File(dir, "ocean.png").length()
        // A declared size one byte larger than the real file is retried, and no file is left in
        // the cache for it.
        download(idOf("ocean.png"), ocean + 1).let { assertEquals(WorkInfo.State.ENQUEUED to 1, it.state to it.runAttemptCount) }
        assertFalse(cacheFile(idOf("ocean.png")).exists())
    }
}
