package com.zalberix.player.proof

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Durable, hash-chained, append-only log of finished plays.
 *
 * Each record is one JSON line; a record's hash chains the previous record's, so editing any
 * line breaks every hash after it, and deleting a line breaks the seq sequence. We fsync on
 * every append so a power cut can't silently drop a confirmed-played record.
 *
 * Queue bound: at most [maxPending] records are retained, so disk usage stays capped; the cost
 * is that the oldest records are dropped and counted via [onDropped].
 *
 * Thread-safe. record() is async (fire-and-forget); the fsync happens on a background thread.
 */
class PlayLog(
    private val file: File,
    private val state: PlayLogState,
    private val maxPending: Int = MAX_PENDING,
    private val onDropped: (Int) -> Unit = {},
    private val executor: Executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "play-log").apply { isDaemon = true }
    },
) : PlayRecorder {

    private val lock = Any()
    private var cached: MutableList<PlayRecord>? = null

    override fun record(play: PlayInfo) {
        // Returns before anything is written, so a play is durable only once the background append
        // has run.
        executor.execute { append(play) }
    }

    /** Up to [limit] oldest unacknowledged records, oldest first. */
    fun pending(limit: Int): List<PlayRecord> = synchronized(lock) {
        // Records are appended in seq order, so take(limit) gives the oldest.
        load().take(limit)
    }

    fun pendingCount(): Int = synchronized(lock) { load().size }

    /**
     * Drop everything up to and including [seq]. Acknowledged records are removed from disk
     * rather than retained forever.
     */
    fun acknowledge(seq: Long) = synchronized(lock) {
        // Example: acknowledge(5) over seqs 4..7 keeps 6 and 7.
        val kept = load().filter { it.seq > seq }
        cached = kept.toMutableList()
        rewrite(kept)
    }

    private fun append(play: PlayInfo) = synchronized(lock) {
        // Load first: it can advance the state from the log tail, and seq and prevHash below must
        // come from the recovered state.
        val records = load()
        val seq = state.nextSeq
        val prevHash = state.lastHash
        val hash = PlayHash.compute(
            prevHash, seq,
            play.deviceId, play.mediaId, play.mediaName, play.mediaType,
            play.playlistId, play.campaignId, play.zoneName,
            play.startedAtMs, play.durationMs, play.plannedMs, play.completed,
        )
        val record = PlayRecord(
            seq, play.mediaId, play.mediaName, play.mediaType, play.playlistId,
            play.campaignId, play.campaignName, play.zoneName, play.startedAtMs,
            play.durationMs, play.plannedMs, play.completed, prevHash, hash,
        )

        // Append + fsync: a record is only durable once this returns.
        file.parentFile?.mkdirs()
        // A last line torn by a power cut has no newline; the record then starts on a line of its
        // own instead of joining the fragment.
        val torn = file.length() > 0 &&
            RandomAccessFile(file, "r").use { it.seek(file.length() - 1); it.read() != '\n'.code }
        FileOutputStream(file, true).use { out ->
            out.write(((if (torn) "\n" else "") + toJson(record).toString() + "\n").toByteArray(Charsets.UTF_8))
            out.flush()
            out.fd.sync()
        }

        // `records` is the cached list itself, so this keeps the cache in step with the file.
        records += record
        // State advances only after the fsync; if the write throws, the seq and hash are not used
        // up.
        state.nextSeq = seq + 1
        state.lastHash = hash

        // Disk bound: past [maxPending], drop the OLDEST.
        if (records.size > maxPending) {
            val excess = records.size - maxPending
            // Example: with maxPending 20000 and 20001 records, excess is 1, so only seq-wise
            // oldest record goes.
            repeat(excess) { records.removeAt(0) }
            rewrite(records)
            onDropped(excess)
        }
    }

    private fun load(): MutableList<PlayRecord> {
        // The first call reads the file; later calls return the same mutable list, which append
        // and acknowledge then change in place.
        cached?.let { return it }
        val records = mutableListOf<PlayRecord>()
        if (file.isFile) {
            file.forEachLine(Charsets.UTF_8) { line ->
                if (line.isBlank()) return@forEachLine
                try {
                    // A line missing a required key also throws and is skipped, leaving a gap in
                    // seq.
                    records += fromJson(JSONObject(line))
                } catch (e: Exception) {
                    // Unparseable line (e.g. torn by a power cut): skip it.
                }
            }
        }
        // Recover the chain tail from disk in case state and log diverged.
        records.lastOrNull()?.let {
            // Only moves the tail forward. After acknowledge empties the file, the state keeps its
            // values, so seq and the hash chain carry on across acknowledgements.
            if (it.seq >= state.nextSeq) {
                state.nextSeq = it.seq + 1
                state.lastHash = it.hash
            }
        }
        cached = records
        return records
    }

    private fun rewrite(records: List<PlayRecord>) {
        // Written to a side file and synced before the swap, so the log file is never
        // half-rewritten.
        val tmp = File(file.path + ".tmp")
        FileOutputStream(tmp).use { out ->
            for (r in records) out.write((toJson(r).toString() + "\n").toByteArray(Charsets.UTF_8))
            out.flush()
            out.fd.sync()
        }
        if (!tmp.renameTo(file)) {      // atomic replace
            file.delete(); tmp.renameTo(file)
        }
    }

    companion object {
        const val MAX_PENDING = 20_000
        const val BATCH = 200

        fun toJson(r: PlayRecord): JSONObject = JSONObject()
            .put("seq", r.seq)
            .put("mediaId", r.mediaId ?: JSONObject.NULL)
            .put("mediaName", r.mediaName)
            .put("mediaType", r.mediaType)
            .put("playlistId", r.playlistId ?: JSONObject.NULL)
            .put("campaignId", r.campaignId ?: JSONObject.NULL)
            .put("campaignName", r.campaignName ?: JSONObject.NULL)
            .put("zoneName", r.zoneName)
            .put("startedAtMs", r.startedAtMs)
            .put("durationMs", r.durationMs)
            .put("plannedMs", r.plannedMs ?: JSONObject.NULL)
            .put("completed", r.completed)
            .put("prevHash", r.prevHash)
            .put("hash", r.hash)

        fun fromJson(j: JSONObject): PlayRecord = PlayRecord(
            seq = j.getLong("seq"),
            mediaId = if (j.isNull("mediaId")) null else j.getLong("mediaId"),
            mediaName = j.getString("mediaName"),
            mediaType = j.getString("mediaType"),
            playlistId = if (j.isNull("playlistId")) null else j.getLong("playlistId"),
            campaignId = if (j.isNull("campaignId")) null else j.getLong("campaignId"),
            campaignName = if (j.isNull("campaignName")) null else j.getString("campaignName"),
            zoneName = j.getString("zoneName"),
            startedAtMs = j.getLong("startedAtMs"),
            durationMs = j.getLong("durationMs"),
            plannedMs = if (j.isNull("plannedMs")) null else j.getLong("plannedMs"),
            completed = j.getBoolean("completed"),
            prevHash = j.getString("prevHash"),
            hash = j.getString("hash"),
        )
    }
}
