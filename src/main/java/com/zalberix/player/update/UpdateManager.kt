package com.zalberix.player.update

import android.content.Context
import android.os.Build
import com.zalberix.player.LaunchHelper
import com.zalberix.player.data.Settings
import com.zalberix.player.errors.ErrorMessages
import com.zalberix.player.errors.ErrorReporter
import java.io.File
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * UpdateManager - auto-atualização silenciosa do PLAYER.
 *
 * Verifica periodicamente se há versão nova do próprio Player; havendo (e o
 * Android deste aparelho aceitando), baixa o APK, confere que é a versão
 * publicada e manda para o instalador. Se a instalação não for confirmada a
 * tempo, a sessão é abandonada e o Player é reaberto.
 *
 * O que este módulo NÃO faz: distribuir conteúdo. Aqui é só o PRÓPRIO
 * aplicativo do Player.
 */
class UpdateManager(
    private val context: Context,
    private val settings: Settings,
    private val checker: UpdateChecker = UpdateChecker(deviceSdk = Build.VERSION.SDK_INT),
    private val downloader: ApkDownloader = ApkDownloader(),
    private val installer: ApkInstaller = ApkInstaller(context),
    private val reporter: ErrorReporter = ErrorReporter.shared
) {
    // Pedidos de "verificar agora" vindos de fora (token do Heartbeat novo).
    private val requests = Channel<Unit>(Channel.CONFLATED)

    private val updatesDir: File
        get() = File(context.cacheDir, "updates")

    /**
     * Pede uma verificação AGORA, ignorando a janela de atualização. A
     * verificação roda no ciclo de [run].
     */
    fun requestCheck() {
        // trySend does not suspend; with a conflated channel an extra request just replaces the
        // pending one.
        requests.trySend(Unit)
    }

    /** Loop de fundo. */
    suspend fun run() {
        delay(START_DELAY_MS) // deixa o player terminar de subir/conectar primeiro
        var outcome = checkOnce()
        while (true) {
            // Outside the window the loop retries after 15 minutes; every other outcome waits 30
            // minutes.
            val waitMs = if (outcome == UpdateOutcome.WAITING_FOR_WINDOW) WINDOW_RETRY_MS
                else CHECK_INTERVAL_MS
            // A request that arrives during the wait ends it early and skips the window check for
            // that round.
            val requested = waitForNextCheck(requests, waitMs)
            outcome = checkOnce(ignoreWindow = requested)
        }
    }

    /**
     * Uma rodada. Devolve o que aconteceu.
     */
    suspend fun checkOnce(ignoreWindow: Boolean = false): UpdateOutcome {
        if (!settings.autoUpdate) return UpdateOutcome.DISABLED
        // Fora da janela permitida só verifica se o pedido veio explicitamente.
        if (!ignoreWindow && !UpdateWindow.isOpen(settings.updateWindow, minuteOfDay())) {
            return UpdateOutcome.WAITING_FOR_WINDOW
        }

        try {
            when (val check = checker.check(settings.updateUrl, installedVersionCode())) {
                UpdateCheck.UpToDate -> {
                    // Clears an older warning once the device is current.
                    settings.lastUpdateStatus = null
                    return UpdateOutcome.UP_TO_DATE
                }
                is UpdateCheck.Incompatible -> {
                    settings.lastUpdateStatus = "Versão ${check.release.versionName} exige Android mais novo"
                    // Aviso no máximo uma vez por dia.
                    reporter.report(
                        "Existe a versão ${check.release.versionName} do Player, " +
                            "mas ela exige um Android mais novo que o desta TV.",
                        repeatAfterMs = ONE_DAY_MS
                    )
                    return UpdateOutcome.INCOMPATIBLE
                }
                is UpdateCheck.Available -> return install(check.release)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            settings.lastUpdateStatus = "Falha ao verificar atualização: ${e.message}"
            reporter.report(ErrorMessages.describe("Atualização do Player", e), repeatAfterMs = SIX_HOURS_MS)
            return UpdateOutcome.FAILED
        }
    }

    private fun installedVersionCode(): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    private suspend fun install(release: Release): UpdateOutcome {
        if (!installer.canInstall()) {
            settings.lastUpdateStatus = "Versão ${release.versionName} disponível, mas falta " +
                "liberar \"instalar apps desconhecidos\" para o Player"
            reporter.report(
                "Há uma versão nova do Player (${release.versionName}), mas falta liberar " +
                    "\"instalar apps desconhecidos\" para ele. Veja o manual.",
                repeatAfterMs = ONE_DAY_MS
            )
            return UpdateOutcome.NOT_ALLOWED
        }

        // Apaga downloads antigos e baixa o APK da versão nova.
        cleanOldDownloads()
        val file = downloader.download(release, File(updatesDir, "player-${release.versionName}.apk"))

        // Guarda antes de instalar: o APK baixado precisa ser a versão
        // publicada deste app.
        if (!installer.isExpectedUpgrade(file, release.versionCode)) {
            // The rejected file is removed so it cannot be installed later.
            file.delete()
            settings.lastUpdateStatus =
                "APK baixado não é a versão ${release.versionName} deste app: ignorado"
            reporter.report(
                "A atualização baixada não é a versão ${release.versionName} do Player e foi descartada.",
                repeatAfterMs = SIX_HOURS_MS
            )
            return UpdateOutcome.FAILED
        }

        settings.lastUpdateStatus = "Instalando versão ${release.versionName}…"
        // A partir daqui, cancelar NÃO pode abortar a instalação nem o plano B.
        withContext(NonCancellable) {
            installer.install(file)
            restorePlayerIfNothingHappens()
        }
        return UpdateOutcome.INSTALLING
    }

    /**
     * Plano B para a confirmação do instalador: sem conclusão dentro de
     * [CONFIRMATION_TIMEOUT_MS], a sessão é abandonada, o celular é avisado e
     * o Player é reaberto.
     */
    private suspend fun restorePlayerIfNothingHappens() {
        // Reaching the lines after this delay means the process survived 10 minutes without the
        // installer replacing it.
        delay(CONFIRMATION_TIMEOUT_MS)
        installer.abandonPending()
        settings.lastUpdateStatus =
            "Atualização não concluída (sem confirmação); tentarei de novo mais tarde"
        reporter.report(
            "A atualização do Player não foi confirmada na TV e foi cancelada. Tentarei de novo mais tarde.",
            repeatAfterMs = 0
        )
        LaunchHelper.launchPlayer(context)
    }

    private fun cleanOldDownloads() {
        // listFiles returns null when the folder does not exist yet, which makes this a no-op.
        updatesDir.listFiles()?.forEach { it.delete() }
    }

    /**
     * Local time in minutes since midnight, 0..1439; 14:30 gives 14*60+30 = 870.
     */
    private fun minuteOfDay(): Int {
        val calendar = Calendar.getInstance()
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    }

    private companion object {
        /**
         * 90_000 ms = 90 s.
         */
        const val START_DELAY_MS = 90_000L  // começa ~1min30 depois da subida
        /**
         * 30 * 60_000 = 1_800_000 ms.
         */
        const val CHECK_INTERVAL_MS = 30 * 60_000L       // verifica a cada meia hora
        const val WINDOW_RETRY_MS = 15 * 60_000L         // fora da janela: tenta de novo em 15 min
        const val FAILURE_RETRY_MS = 30 * 60_000L
        const val ONE_DAY_MS = 24 * 60L * 60_000L        // cooldown dos avisos diários
        const val SIX_HOURS_MS = 6 * 60L * 60_000L       // cooldown do aviso de falha
        // Quanto esperar pela confirmação do instalador antes de desistir e
        // reabrir o Player.
        const val CONFIRMATION_TIMEOUT_MS = 10 * 60_000L
    }
}

/**
 * Espera até [waitMs] por um pedido em [requests]. Devolve `true` se um pedido
 * chegou, `false` se o tempo acabou.
 */
suspend fun waitForNextCheck(requests: ReceiveChannel<Unit>, waitMs: Long): Boolean =
    withTimeoutOrNull(waitMs) {
        // On timeout withTimeoutOrNull yields null, which becomes false.
        requests.receive()
        true
    } ?: false
