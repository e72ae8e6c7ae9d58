package com.zalberix.player.data

import android.content.Context
import android.content.SharedPreferences

import com.zalberix.player.proof.PlayHash
import com.zalberix.player.proof.PlayLogState
import com.zalberix.player.sync.ConfigStore
import com.zalberix.player.time.ClockOffsetStore

import java.security.SecureRandom

/** Preferências persistentes do player: token do dispositivo, configuração em cache e estado. */
class Settings(context: Context) : ConfigStore, PlayLogState, ClockOffsetStore {
    /**
     * Every Settings instance reads and writes the same "player" preferences file.
     */
    private val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = prefs.getString(KEY_SERVER, null) ?: "https://signage-backend.example"
        set(value) {
            prefs.edit().putString(KEY_SERVER, value.trim().trimEnd('/')).commit()
        }

    /** URL do manifesto de atualizações. */
    var updateUrl: String
        get() = prefs.getString(KEY_UPDATE_URL, null) ?: "https://signage-downloads.example/latest.json"
        set(value) {
            // Only spaces are trimmed here; unlike the server URL, a trailing slash is kept.
            prefs.edit().putString(KEY_UPDATE_URL, value.trim()).commit()
        }

    /** Liga/desliga a atualização automática. Ligada por padrão. */
    var autoUpdate: Boolean
        get() = prefs.getBoolean(KEY_AUTO_UPDATE, true)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_UPDATE, value).commit() }

    /** Janela em que a atualização sobe sozinha; vazio quando não configurada. */
    var updateWindow: String
        get() = prefs.getString(KEY_UPDATE_WINDOW, "") ?: ""
        set(value) { prefs.edit().putString(KEY_UPDATE_WINDOW, value.trim()).commit() }

    /** Configuração em cache; null se ausente ou inválida. */
    override fun load(): PlayerConfig? {
        val raw = prefs.getString(KEY_CONFIG, null) ?: return null
        // Unparseable cached JSON reads as no config instead of throwing.
        return try { Json.parseConfig(raw) } catch (e: Exception) { null }
    }

    /** Gerado e gravado na primeira leitura. */
    val deviceToken: String
        /**
         * Synchronized so two first reads on this instance cannot each generate and store a
         * different token.
         */
        @Synchronized get() {
            prefs.getString(KEY_TOKEN, null)?.let { return it }
            val bytes = ByteArray(32); SecureRandom().nextBytes(bytes)
            // 32 random bytes become 64 lowercase hex characters; each byte is formatted as an
            // unsigned two-digit value.
            val fresh = bytes.joinToString("") { "%02x".format(it) }
            prefs.edit().putString(KEY_TOKEN, fresh).commit(); return fresh
        }

    override fun save(raw: String) {
        // commit() e não apply(): grava de forma síncrona.
        prefs.edit().putString(KEY_CONFIG, raw).commit()
    }

    /** Esquece SÓ a configuração; o token do dispositivo permanece. */
    override fun clear() { prefs.edit().remove(KEY_CONFIG).commit() }

    /** Diferença entre o relógio do aparelho e o do servidor. */
    override var clockOffsetMs: Long
        get() = prefs.getLong(KEY_CLOCK_OFFSET, 0L)
        set(value) { prefs.edit().putLong(KEY_CLOCK_OFFSET, value).apply() }

    /** Último erro de execução gravado. */
    var lastCrash: String?
        get() = prefs.getString(KEY_LAST_CRASH, null)
        set(value) { prefs.edit().putString(KEY_LAST_CRASH, value).commit() }

    // --- Reinício automático -------------------------------------------------

    /** Liga/desliga o reinício automático. Ligado por padrão. */
    var autoRestart: Boolean
        get() = prefs.getBoolean(KEY_AUTO_RESTART, true)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_RESTART, value).commit() }

    /** Último instante (epoch ms) em que o app estava vivo. */
    var lastAliveAt: Long
        get() = prefs.getLong(KEY_ALIVE_AT, 0L)
        set(value) { prefs.edit().putLong(KEY_ALIVE_AT, value).apply() }

    /**
     * Até quando uma SAÍDA PELO MENU não pode virar reinício (epoch ms).
     * Gravado com commit().
     */
    var userExitUntil: Long
        get() = prefs.getLong(KEY_USER_EXIT_UNTIL, 0L)
        set(value) { prefs.edit().putLong(KEY_USER_EXIT_UNTIL, value).commit() }

    /** Há um reinício pendente por crash. */
    var pendingCrashRestart: Boolean
        get() = prefs.getBoolean(KEY_PENDING_RESTART, false)
        set(value) { prefs.edit().putBoolean(KEY_PENDING_RESTART, value).commit() }

    /** Instantes (epoch ms) dos crashes recentes; guarda só os 10 últimos. */
    var crashTimes: List<Long>
        get() = (prefs.getString(KEY_CRASH_TIMES, "") ?: "")
            .split(',').mapNotNull { it.toLongOrNull() }
        set(value) {
            // Keeps only the last 10 entries, e.g. 12 given times drop the two oldest; the getter
            // skips empty or non-numeric parts, so nothing stored reads as an empty list.
            prefs.edit().putString(KEY_CRASH_TIMES, value.takeLast(10).joinToString(",")).commit()
        }

    /** Última causa de reinício anotada. */
    var lastRestartReason: String?
        get() = prefs.getString(KEY_RESTART_REASON, null)
        set(value) { prefs.edit().putString(KEY_RESTART_REASON, value).commit() }

    // --- Diagnóstico remoto --------------------------------------------------

    /** Token do último pedido de diagnóstico atendido. */
    var lastDiagnosticToken: Long
        get() = prefs.getLong(KEY_DIAGNOSTIC_TOKEN, 0L)
        set(value) { prefs.edit().putLong(KEY_DIAGNOSTIC_TOKEN, value).commit() }

    // --- Atualização remota --------------------------------------------------

    /** Token do último pedido de atualização recebido e o estado dele. */
    var lastUpdateToken: Long
        get() = prefs.getLong(KEY_UPDATE_TOKEN, 0L)
        set(value) { prefs.edit().putLong(KEY_UPDATE_TOKEN, value).commit() }

    /**
     * Unlike lastUpdateToken, this is written with apply(), so it may reach disk after the token
     * does.
     */
    var lastUpdateStatus: String?
        get() = prefs.getString(KEY_UPDATE_STATUS, null)
        set(value) {
            prefs.edit().putString(KEY_UPDATE_STATUS, value).apply()
        }

    /** Apaga o token do dispositivo e a configuração em cache. */
    fun resetAll() {
        // Server URL, crash history and the play ledger are kept; the next deviceToken read
        // generates and stores a new token.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_CONFIG).commit()
    }

    /**
     * These strings are the stored key names; renaming one leaves the old value unread.
     */
    private companion object {
        const val KEY_SERVER = "server_url"
        const val KEY_TOKEN = "device_token"
        const val KEY_CONFIG = "config_json"
        const val KEY_CLOCK_OFFSET = "clock_offset_ms"
        const val KEY_UPDATE_URL = "update_url"
        const val KEY_LAST_CRASH = "last_crash"
        const val KEY_AUTO_UPDATE = "auto_update"
        const val KEY_AUTO_RESTART = "auto_restart"
        const val KEY_ALIVE_AT = "alive_at"
        const val KEY_USER_EXIT_UNTIL = "user_exit_until"
        const val KEY_PENDING_RESTART = "pending_restart"
        const val KEY_CRASH_TIMES = "crash_times"
        const val KEY_RESTART_REASON = "restart_reason"
        const val KEY_DIAGNOSTIC_TOKEN = "diagnostic_token"
        const val KEY_UPDATE_TOKEN = "update_token"
        const val KEY_UPDATE_STATUS = "update_status"
        const val KEY_UPDATE_WINDOW = "update_window"
        const val KEY_PLAY_SEQ = "play_seq"
        const val KEY_PLAY_HASH = "play_hash"
    }

    // --- Livro-razão de prova de exibição ---

    override var nextSeq: Long
        get() = prefs.getLong(KEY_PLAY_SEQ, 1L)
        set(value) { prefs.edit().putLong(KEY_PLAY_SEQ, value).commit() }

    /**
     * Until the first write, reads return a fixed 64-character placeholder; nextSeq likewise
     * starts at 1.
     */
    override var lastHash: String
        get() = prefs.getString(KEY_PLAY_HASH, null)
            ?: PlayHash.GENESIS
        set(value) { prefs.edit().putString(KEY_PLAY_HASH, value).commit() }
}
