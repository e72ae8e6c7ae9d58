package com.zalberix.player.data

import com.zalberix.player.proof.PlayRecord
import com.zalberix.player.telemetry.HeartbeatReport
import java.io.IOException
import org.json.JSONException

/** Contrato do player com o servidor (API com token por device). */
interface PlayerApi {
    suspend fun register(token: String, playerVersion: String): PlayerStatus

    suspend fun status(token: String): PlayerStatus

    suspend fun config(token: String): FetchedConfig

    /** Reporta hardware/rede (quando não-nulo) e devolve o estado desejado. */
    suspend fun heartbeat(
        token: String,
        playerVersion: String,
        syncedConfigVersion: Long,
        report: HeartbeatReport = HeartbeatReport.EMPTY,
        planUntilMs: Long = 0L,
        hardware: Hardware? = null,
    ): Desired

    /**
     * The default body does nothing, so a server without diagnostics drops the report silently
     * instead of failing, unlike widgetData, which throws. The declared JSONException applies only
     * to implementations that build a payload.
     */
    @Throws(JSONException::class)
    suspend fun sendDiagnostics(
        token: String,
        report: String,
        issues: Int,
    ) {}

    /** Por omissão, o servidor não entrega dados de widgets. */
    suspend fun widgetData(
        token: String,
        url: String,
    ): String = throw IOException("Este servidor não entrega dados de widgets")

    /** Devolve a seq até à qual o servidor regista; por omissão, a maior seq enviada. */
    @Throws(JSONException::class)
    suspend fun sendPlays(
        token: String,
        deviceTimeMs: Long,
        records: List<PlayRecord>,
    ): Long = records.maxOfOrNull { it.seq } ?: 0L
}
