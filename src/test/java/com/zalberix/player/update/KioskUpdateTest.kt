/*
 * Exercises the app's self-update path under Robolectric: the stub server publishes a release, the
 * kiosk checks for it, and the test inspects PackageInstaller sessions, the stored status text and
 * the cached download. apk links a real APK from the app manifest with aapt at a chosen
 * versionCode, so these tests need aapt on the PATH and the build outputs under target. The
 * manifest's own version, 87, acts as the installed one. The tests cover an install inside the
 * update window, a server-requested check outside it, refused releases, and the system's request
 * to confirm an install.
 */
package com.zalberix.player.update

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import android.os.SystemClock
import com.zalberix.player.MainActivity
import com.zalberix.player.data.Settings
import com.zalberix.player.engine.launchKiosk
import com.zalberix.player.engine.playingKiosk
import com.zalberix.player.idleUntil
import com.zalberix.stub.StubServer
import java.io.File
import java.time.Duration
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class KioskUpdateTest {
    private val stub = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings(app)
    /**
     * A getter, so each use reads the package manager's installer afresh instead of holding one
     * captured at construction.
     */
    private val installer get() = app.packageManager.packageInstaller

    @After
    fun tearDown() = stub.close()

    /** A real APK of this app with [versionCode]: the app's manifest linked by aapt, as the build does. */
    private fun apk(versionCode: Int): File {
        val dir = File(app.cacheDir, "release-$versionCode").apply { mkdirs() }
        val manifest = File(dir, "AndroidManifest.xml")
        // The replacements match only the exact strings versionCode 87 and versionName 0.14.87. If
        // the manifest holds other values, nothing is replaced and the APK keeps the manifest's
        // version.
        manifest.writeText(File("src/main/AndroidManifest.xml").readText()
            .replace("android:versionCode=\"87\"", "android:versionCode=\"$versionCode\"")
            .replace("android:versionName=\"0.14.87\"", "android:versionName=\"0.14.$versionCode\""))
        val out = File(dir, "player-$versionCode.apk")
        // The app's linked resources and the Robolectric android-all jar are passed as include
        // packages. Both paths are relative to the working directory, so the test must run from
        // the module root.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "target/app.ap_",
            "-I", "target/framework/android-all-14-robolectric-10818077.jar", "-F", out.path).redirectErrorStream(true).start()
        // aapt's combined output is the assertion message, so a failed link shows its reason.
        assertEquals(aapt.inputStream.bufferedReader().readText(), 0, aapt.waitFor())
        return out
    }

    /** "HH:MM-HH:MM" from [fromH] to [toH] hours after now. */
    private fun window(fromH: Int, toH: Int): String {
        // Adding hours rolls over midnight, so at 23:40 window(-1, 1) gives "22:40-00:40", a
        // window that crosses midnight.
        fun at(h: Int) = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, h) }.let { "%02d:%02d".format(it[Calendar.HOUR_OF_DAY], it[Calendar.MINUTE]) }
        return "${at(fromH)}-${at(toH)}"
    }

    private fun launch(window: String, activate: Boolean = false): MainActivity {
        val extras = arrayOf("update_url" to "${stub.baseUrl}/updates/latest.json", "update_window" to window)
        return if (activate) playingKiosk(stub, *extras) else launchKiosk(stub, *extras)
    }

    /** The status receiver of this app's one committed installer session. */
    private fun committedSession(): IntentSender {
        val session = installer.mySessions.single()
        assertEquals(app.packageName, session.appPackageName)
        // The shadow session's private statusReceiver is read by reflection; it is set when the
        // session is committed, so a non-null value shows a commit with a receiver.
        return ReflectionHelpers.getField<IntentSender>(Shadow.extract(installer.openSession(session.sessionId)), "statusReceiver").also { assertNotNull(it) }
    }

    @Test
    fun aNewerReleaseInsideTheWindowIsDownloadedVerifiedAndInstalled() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val release = apk(88)
        stub.publishRelease(release, 88, "0.14.88")
        launch(window(-1, 1))
        // 89 s of looper time must pass with no session, so the first check is expected later than
        // that; the test then polls every 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89))
        assertTrue(installer.mySessions.isEmpty())
        idleUntil(stepMs = 500) { installer.mySessions.isNotEmpty() }
        committedSession()
        assertEquals("Instalando versão 0.14.88…", settings.lastUpdateStatus)
        // The download is cached under updates, named by versionName, and must equal the published
        // APK byte for byte.
        assertTrue(release.readBytes().contentEquals(File(app.cacheDir, "updates/player-0.14.88.apk").readBytes()))
    }

    @Test
    fun aServerRequestedCheckRunsAtOnceOutsideTheWindow() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        stub.publishRelease(apk(88), 88, "0.14.88")
        // A window two to three hours ahead keeps the scheduled check from installing; the test
        // waits until 95 s have passed, so any first check is over before the server asks for one.
        launch(window(2, 3), activate = true)
        val afterFirstCheck = SystemClock.uptimeMillis() + 95_000
        idleUntil(stepMs = 1_000) { SystemClock.uptimeMillis() >= afterFirstCheck }
        assertTrue(installer.mySessions.isEmpty())
        stub.requestUpdateCheck()
        idleUntil(stepMs = 1_000) { installer.mySessions.isNotEmpty() }
        committedSession()
    }

    @Test
    fun refusedReleasesLeaveTheirStatusOnTheServerLine() {
        val activity = launch("")
        // Each round sets the status to the marker "?". It waits in 10 s steps until the check
        // replaces the marker, then waits until the server line shows the new value. It returns
        // the status, and null means the release was skipped without a message.
        fun round(release: File, versionCode: Long, minSdk: Int = 26, change: () -> Unit = {}): String? {
            stub.publishRelease(release, versionCode, "0.14.$versionCode", minSdk)
            change()
            settings.lastUpdateStatus = "?"
            idleUntil(stepMs = 10_000) { settings.lastUpdateStatus != "?" }
            idleUntil { activity.serverInfo.text.toString() == activity.serverInfoText() }
            return settings.lastUpdateStatus
        }
        val newer = apk(88)
        assertEquals("Versão 0.14.88 exige Android mais novo", round(newer, 88, minSdk = 99))
        // An older release (86 against the installed 87) leaves no status.
        assertNull(round(apk(86), 86))
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        installed.longVersionCode = 88
        assertNull(round(newer, 88))
        installed.longVersionCode = 87
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false) // not reset between tests
        assertTrue(round(newer, 88)!!.contains("instalar apps desconhecidos"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The lambda runs after publishRelease, so appending a byte makes the served file differ
        // from the published release, and the SHA-256 check refuses it.
        assertTrue(round(newer, 88) { newer.appendBytes(byteArrayOf(0)) }!!.contains("SHA-256"))
        assertTrue(activity.serverInfo.text.endsWith("Atualização: " + settings.lastUpdateStatus))
        assertTrue(installer.mySessions.isEmpty())
        // No refused round may leave an installer session or a downloaded file behind.
        assertTrue(File(app.cacheDir, "updates").list()!!.isEmpty())
    }

    @Test
    fun theInstallerConfirmationOpensWhenTheSystemAsksForIt() {
        // Installs directly without the server, then plays the system's part. It sends the session
        // receiver a pending-user-action status that carries the confirmation intent in
        // EXTRA_INTENT. The app must start that intent with FLAG_ACTIVITY_NEW_TASK, which Android
        // requires when an activity is started from outside an activity.
        ApkInstaller(app).install(apk(88))
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        committedSession().sendIntent(app, 0, Intent().putExtra(Intent.EXTRA_INTENT, confirm)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION), null, null)
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started?.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
