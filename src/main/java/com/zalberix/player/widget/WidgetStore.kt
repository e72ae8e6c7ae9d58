package com.zalberix.player.widget

import org.json.JSONObject
import java.io.File

/**
 * On-disk snapshot of every widget's latest data, one JSON file
 * per mediaId.
 *
 * A restart, reboot, wifi hiccup, or captive portal must not blank
 * a live dashboard, so data survives process death here, stamped
 * with the wall-clock time it was received.
 *
 * Atomic write (tmp + rename): a write interrupted midway must
 * never leave a torn snapshot file.
 */
class WidgetStore(
    private val dir: File,
    private val wall: () -> Long = { System.currentTimeMillis() },
) {
    init {
        // The result is ignored; if dir can't be created, writes fail later.
        dir.mkdirs()
    }

    /**
     * Persist the `data` object out of a read-endpoint response
     * envelope. Returns false (and stores nothing) when the body
     * carries no usable data — the caller keeps serving whatever
     * it already has.
     */
    fun saveResponse(mediaId: Long, response: String): Boolean {
        // Invalid JSON, or a missing or non-object "data", returns false before any file is
        // touched.
        val data = try {
            JSONObject(response).optJSONObject("data")
        } catch (ex: Exception) {
            null
        } ?: return false

        val file = fileOf(mediaId)
        // The tmp file sits in dir, so the rename stays on one filesystem. retainOnly reads its id
        // from the same prefix.
        val tmp = File(dir, "$mediaId.json.tmp")
        tmp.writeText(
            JSONObject()
                .put("receivedAtMs", wall())
                .put("data", data)
                .toString(),
        )
        // renameTo may not replace an existing file on every
        // platform: delete the old file first
        if (file.exists()) file.delete()
        // Callers see the rename result, so a failed rename reports false.
        return tmp.renameTo(file)
    }

    fun load(mediaId: Long): StoredWidget? {
        val file = fileOf(mediaId)
        if (!file.isFile) return null
        return try {
            // A missing "data" field throws from getJSONObject and takes the corrupt path. A
            // missing receivedAtMs reads as 0.
            val envelope = JSONObject(file.readText())
            StoredWidget(
                data = envelope.getJSONObject("data"),
                receivedAtMs = envelope.optLong("receivedAtMs"),
            )
        } catch (corrupt: Exception) {
            // a corrupt snapshot must never break startup —
            // treat as no data yet, it gets replaced next fetch
            file.delete()
            null
        }
    }

    /** Drop snapshots of widgets that left every manifest. */
    fun retainOnly(mediaIds: Set<Long>) {
        // listFiles is null if dir is missing or unreadable; then nothing is pruned.
        dir.listFiles()?.forEach { file ->
            val id = file.name.substringBefore('.').toLongOrNull()
            if (file.isFile && (id == null || id !in mediaIds))
                file.delete()
        }
    }

    private fun fileOf(mediaId: Long) = File(dir, "$mediaId.json")
}
