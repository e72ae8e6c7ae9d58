/*
 * Drives the pairing screen under Robolectric against the stub server. It first checks that the
 * screen shows the one code the server issued, with a countdown near ten minutes. It then marks
 * that code paired on the stub and checks three things: the device id and token are stored in
 * SecurePrefs, the playback service is started, and the player screen is started as the pairing
 * screen finishes.
 */
package com.zalberix.player.ui.pairing

import android.content.Intent
import android.widget.TextView
import com.zalberix.player.R
import com.zalberix.player.idleUntil
import com.zalberix.player.service.SignagePlayerService
import com.zalberix.player.ui.player.PlayerActivity
import com.zalberix.player.util.SecurePrefs
import com.zalberix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val stub = StubServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = stub.close()

    @Test
    fun showsTheCodeWithItsCountdownAndOncePairedStartsTheServiceAndThePlayer() {
        val intent = Intent(app, PairingActivity::class.java).putExtra("server_url", stub.baseUrl)
        val activity = Robolectric.buildActivity(PairingActivity::class.java, intent).setup().get()
        val code = activity.findViewById<TextView>(R.id.tvCode)
        // The code may still be empty when setup returns, so the test waits for the view to fill
        // before comparing it with the stub's single issued code.
        idleUntil { code.text.isNotEmpty() }
        assertEquals(stub.pairingCodes().single(), code.text.toString())
        // The pattern accepts 9:50 to 9:59 or 10:00, which allows up to ten seconds between the
        // code being issued and the countdown being read.
        assertTrue(activity.findViewById<TextView>(R.id.tvExpiry).text.matches(Regex("Expires in 9:5\\d|Expires in 10:00")))

        val device = stub.markPaired(code.text.toString())
        idleUntil { activity.isFinishing }
        val prefs = SecurePrefs(app)
        assertEquals(device.id, prefs.deviceId)
        assertEquals(device.token, prefs.bearerToken)
        assertEquals(SignagePlayerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
