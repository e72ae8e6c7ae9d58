package com.zalberix.player.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File

/** Entrega APKs deste app ao instalador de pacotes do sistema. */
class ApkInstaller(private val context: Context) {

    private val installer: PackageInstaller get() = context.packageManager.packageInstaller

    /** O sistema permite que este app instale pacotes ("instalar apps desconhecidos"). */
    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    /** [file] é um APK deste mesmo app, na versão [versionCode]. */
    fun isExpectedUpgrade(file: File, versionCode: Long): Boolean {
        val info = context.packageManager.getPackageArchiveInfo(file.path, 0) ?: return false
        return info.packageName == context.packageName && info.longVersionCode == versionCode
    }

    /** Copia [file] para uma sessão do instalador e a confirma; o sistema substitui o app. */
    fun install(file: File) {
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            file.inputStream().use { input ->
                session.openWrite("player.apk", 0, file.length()).use { output ->
                    input.copyTo(output)
                    session.fsync(output)
                }
            }
            val status = PendingIntent.getBroadcast(
                context, sessionId, Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        }
    }

    /** Abandona as sessões deste app que o instalador ainda não concluiu. */
    fun abandonPending() {
        installer.mySessions.forEach { runCatching { installer.abandonSession(it.sessionId) } }
    }

    private companion object {
        const val ACTION_INSTALL_STATUS = "com.zalberix.player.INSTALL_STATUS"
    }
}
