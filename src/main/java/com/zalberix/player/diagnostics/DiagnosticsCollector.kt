/*
 * Gathers live device state into a DiagnosticsInput for Diagnostics.build. Model, Android version
 * and total RAM are read lazily once and reused. Everything else is read again on each collect
 * call, through the injected lambdas (server URL, last contact, last sync, clock), system
 * services, the config store and the media cache. Byte sizes become MB through integer division by
 * 1024 × 1024, so fractions are dropped.
 */
package com.zalberix.player.diagnostics

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import com.zalberix.player.BootReceiver
import com.zalberix.player.cache.MediaCache
import com.zalberix.player.data.Hardware
import com.zalberix.player.sync.ConfigStore

/**
 * Coleta o estado real do aparelho, que é a parte que o [Diagnostics] puro não
 * faz: rede, armazenamento, permissões e dados do sistema.
 */
class DiagnosticsCollector(
    private val context: Context,
    private val versionName: String,
    private val serverUrl: () -> String,
    private val cache: MediaCache,
    private val store: ConfigStore,
    private val contactAgoSec: () -> Long?,
    private val lastSyncAtMs: () -> Long,
    private val nowMs: () -> Long,
) {

    /**
     * Modelo, versão do sistema e memória total não mudam enquanto o Player
     * roda, então são lidos uma vez só.
     */
    val hardware: Hardware by lazy {
        // The manufacturer and model are joined with a space and trimmed. If RELEASE is null, the
        // numeric SDK level is shown instead.
        Hardware(
            model = listOf(Build.MANUFACTURER, Build.MODEL)
                .joinToString(" ").trim(),
            androidVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
            ramMb = totalRamMb(),
        )
    }

    fun collect(): DiagnosticsInput {
        // If the store yields no config, the missing list becomes empty, so the report shows
        // nothing left to download.
        val config = store.load()
        // An item counts as missing when it has a file and the cache does not hold it.
        val missing = config?.retainable()
            ?.filter { it.hasFile && !cache.isCached(it) }
            .orEmpty()

        // cacheMb walks every file under filesDir/media on the calling thread, so its cost grows
        // with the file count. missingMb clamps negative sizes to 0. The overlay and install
        // checks report granted on releases older than the APIs they call.
        return DiagnosticsInput(
            version = versionName,
            model = hardware.model,
            androidRelease = hardware.androidVersion,
            ramMb = hardware.ramMb,
            serverUrl = serverUrl(),
            internet = hasInternet(),
            contactAgoSec = contactAgoSec(),
            freeMb = context.filesDir.usableSpace / MB,
            cacheMb = context.filesDir.resolve("media").walkTopDown()
                .filter { it.isFile }
                .sumOf { it.length() } / MB,
            lastSyncAtMs = lastSyncAtMs(),
            nowMs = nowMs(),
            missingFiles = missing.size,
            missingMb = missing.sumOf { it.fileSize.coerceAtLeast(0) } / MB,
            bootOk = bootOk(),
            overlayOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.canDrawOverlays(context),
            installOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                context.packageManager.canRequestPackageInstalls(),
        )
    }

    /**
     * Both INTERNET and VALIDATED are required, so a connected network without working access
     * reads as no internet. A missing service, network or capabilities object also gives false.
     */
    private fun hasInternet(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * If the ActivityManager is unavailable, info keeps its default totalMem, so the result is 0
     * MB.
     */
    private fun totalRamMb(): Long {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.getMemoryInfo(info)
        return info.totalMem / MB
    }

    /**
     * O receiver de boot só religa o Player com a permissão concedida e o
     * componente não desabilitado.
     */
    private fun bootOk(): Boolean {
        val permission = context.checkSelfPermission(android.Manifest.permission.RECEIVE_BOOT_COMPLETED) ==
            PackageManager.PERMISSION_GRANTED
        val component = context.packageManager.getComponentEnabledSetting(
            ComponentName(context, BootReceiver::class.java),
        )
        // Both the default and the enabled component states pass; only an explicitly disabled
        // receiver fails.
        return permission && component != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    }

    private companion object {
        /**
         * Binary megabyte: 1,048,576 bytes.
         */
        const val MB = 1024L * 1024L
    }
}
