package com.zalberix.player.telemetry

/**
 * Sammelt Ereignisse und Abspielvorgänge zwischen zwei Heartbeats, bis der
 * Server sie per [acknowledge] bestätigt hat.
 */
class Telemetry(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val maxQueued: Int = MAX_QUEUED,
    private val dedupeMs: Long = DEDUPE_MS,
    private val maxEventsPerReport: Int = MAX_EVENTS_PER_REPORT,
    private val maxPlaysPerReport: Int = MAX_PLAYS_PER_REPORT,
) {
    /** Das Asset, das gerade angezeigt wird. */
    private var currentMediaId: Long? = null

    /** Unzugestellte Ereignisse, älteste zuerst — gekürzt auf [maxQueued]. */
    private val queue = ArrayDeque<ReportedEvent>()

    /** Zeitpunkt der letzten Meldung je Level und Message, für das Deduplizieren. */
    private val lastSeen = HashMap<String, Long>()

    /** Sammlung "Play-of-Proof": mediaId -> [Anzahl, Sekunden], noch nicht bestätigt. */
    private val plays = LinkedHashMap<Long, LongArray>()

    private var nextSeq = 1L

    /** Meldet ein Ereignis; dieselbe Message mit demselben Level wird innerhalb
     *  von [dedupeMs] nur einmal aufgenommen. */
    @Synchronized
    fun event(level: Level, message: String) {
        // The dedupe key uses the trimmed, cut text, so messages differing only in surrounding
        // whitespace count as one; blank ones are ignored.
        val text = message.trim().take(MAX_MESSAGE)
        if (text.isEmpty()) return
        val now = clock()
        val key = "${level.name}|$text"
        val prev = lastSeen[key]
        // With 300 000 ms, a repeat at 299 999 ms is dropped and one at 300 000 ms is accepted.
        if (prev != null && now - prev < dedupeMs) return
        lastSeen[key] = now
        // Dedupe-Map begrenzen: abgelaufene Einträge entfernen.
        if (lastSeen.size > MAX_REMEMBERED) lastSeen.entries.removeAll { now - it.value >= dedupeMs }
        queue.addLast(ReportedEvent(nextSeq++, level, text, now))
        // Dropping the oldest leaves seq gaps, which acknowledge tolerates through its <=
        // comparison.
        while (queue.size > maxQueued) queue.removeFirst()
    }

    /** Meldet, welches Asset gerade angezeigt wird. */
    @Synchronized
    fun mediaShown(mediaId: Long?) {
        currentMediaId = mediaId
    }

    /** Verrechnet einen tatsächlichen Abspielvorgang (Play-of-Proof). */
    @Synchronized
    fun played(mediaId: Long, seconds: Long) {
        val acc = plays.getOrPut(mediaId) { longArrayOf(0, 0) }
        acc[0] += 1
        // Negative durations add no seconds but still count as a play.
        acc[1] += seconds.coerceAtLeast(0)
    }

    /**
     * Stand für den nächsten Heartbeat, begrenzt auf [maxEventsPerReport]
     * Ereignisse und [maxPlaysPerReport] Play-Einträge. Entfernt nichts aus
     * der Queue — das geschieht erst in [acknowledge], sodass ein verlorener
     * Heartbeat erneut übertragen wird.
     */
    @Synchronized
    fun snapshot(): HeartbeatReport = HeartbeatReport(
        currentMediaId = currentMediaId,
        events = queue.take(maxEventsPerReport),
        plays = plays.entries.take(maxPlaysPerReport).map { (id, acc) ->
            PlayCount(id, acc[0].toInt(), acc[1])
        },
    )

    /**
     * Der Server hat [report] angenommen: entfernt alle Ereignisse bis zur
     * höchsten gemeldeten [ReportedEvent.seq] und zieht die gemeldeten Plays
     * ab. Danach Eingetroffenes bleibt erhalten.
     */
    @Synchronized
    fun acknowledge(report: HeartbeatReport) {
        // No reported events means no queue entries are removed.
        val maxSeq = report.events.maxOfOrNull { it.seq }
        // Seq values only grow, so events queued after the snapshot survive; e.g. acknowledging
        // seqs 5 to 9 keeps 10 and 11.
        if (maxSeq != null) queue.removeAll { it.seq <= maxSeq }
        for (pc in report.plays) {
            // Media absent here, e.g. already acknowledged, is skipped.
            val acc = plays[pc.mediaId] ?: continue
            // Subtracts only what was reported: a snapshot of 3 plays/120 s plus one later 40 s
            // play leaves 1 play/40 s pending.
            acc[0] -= pc.count
            acc[1] -= pc.seconds
            if (acc[0] <= 0) plays.remove(pc.mediaId)
        }
    }

    /** Anzahl der noch nicht bestätigten Ereignisse. */
    @Synchronized
    fun pendingEvents(): Int = queue.size

    companion object {
        /** Zeitspanne, in der dieselbe Message nur einmal gemeldet wird. */
        const val DEDUPE_MS = 5 * 60 * 1000L
        /** Maximale Anzahl gepufferter Ereignisse; die ältesten fallen heraus. */
        const val MAX_QUEUED = 100
        /** Ab dieser Größe wird die Dedupe-Map aufgeräumt. */
        private const val MAX_REMEMBERED = 200
        /** Ein Heartbeat transportiert höchstens so viele Ereignisse. */
        const val MAX_EVENTS_PER_REPORT = 30
        /** Ein Heartbeat transportiert höchstens so viele Play-Einträge. */
        const val MAX_PLAYS_PER_REPORT = 100
        /** Maximale Länge einer Message. */
        const val MAX_MESSAGE = 500

        /** Gemeinsame Instanz für die ganze App. */
        val shared = Telemetry()
    }
}
