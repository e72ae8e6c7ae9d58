/*
 * Drives `PairingActivity` and `SetupActivity` under Robolectric against a `StubServer`. The tests
 * cover a new code after expiry, retry after an unreachable server, the shortcut for an
 * already-paired device, and manual setup that stores the device id, token and MQTT credentials in
 * `SecurePrefs`. `pairing()` launches the screen with the given `server_url` extra.
 */
package com.zalberix.player.ui.pairing

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.zalberix.player.R
import com.zalberix.player.idleUntil
import com.zalberix.player.pairWith
import com.zalberix.player.pairedDevice
import com.zalberix.player.service.SignagePlayerService
import com.zalberix.player.ui.player.PlayerActivity
import com.zalberix.player.ui.setup.SetupActivity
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
class PairingFlowsTest {
    private val stub = StubServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = stub.close()

    private fun pairing(serverUrl: String) = Robolectric.buildActivity(
        PairingActivity::class.java, Intent(app, PairingActivity::class.java).putExtra("server_url", serverUrl),
    ).setup().get()

    @Test
    fun expiredCodeOffersANewOne() {
        val activity = pairing(stub.baseUrl)
        val code = activity.findViewById<TextView>(R.id.tvCode)
        val retry = activity.findViewById<Button>(R.id.btnRetry)
        // The code text stays empty until the server has issued one.
        idleUntil { code.text.isNotEmpty() }
        val first = code.text.toString()
        stub.expirePairing(first)
        // Expiry is detected by the screen itself, which then shows the retry button.
        idleUntil { retry.visibility == View.VISIBLE }
        assertEquals("Get New Code", retry.text)
        retry.performClick()
        idleUntil { code.text.isNotEmpty() && code.text.toString() != first }
        // The replacement code must be one the stub actually issued.
        assertTrue(code.text.toString() in stub.pairingCodes())
    }

    @Test
    fun unreachableServerShowsAnErrorAndRetryReachesIt() {
        // A stub is opened and closed only to get a port that is then free, so the first attempt
        // fails.
        val port = StubServer().use { it.baseUrl.substringAfterLast(':').toInt() }
        val activity = pairing("http://127.0.0.1:$port")
        val retry = activity.findViewById<Button>(R.id.btnRetry)
        idleUntil { retry.visibility == View.VISIBLE }
        // The label here differs from the one shown after expiry.
        assertEquals("Retry", retry.text)
        assertTrue(activity.findViewById<TextView>(R.id.tvError).text.isNotBlank())
        // A new server on the same port makes the retry succeed, and `use` closes it afterwards.
        StubServer(port).use { server ->
            retry.performClick()
            val code = activity.findViewById<TextView>(R.id.tvCode)
            idleUntil { code.text.isNotEmpty() }
            // The new server holds exactly the one code the screen shows.
            assertEquals(listOf(code.text.toString()), server.pairingCodes())
        }
    }

    @Test
    fun alreadyPairedGoesStraightToThePlayer() {
        app.pairWith(stub, stub.pairedDevice())
        val activity = pairing(stub.baseUrl)
        // An already-paired device finishes the pairing screen immediately.
        assertTrue(activity.isFinishing)
        assertEquals(SignagePlayerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The stub's code count stays at one after the screen opens.
        assertEquals(1, stub.pairingCodes().size)
    }

    @Test
    fun manualSetupPairsOverHttpAndFetchesTheMqttCredentials() {
        val pairingScreen = pairing(stub.baseUrl)
        pairingScreen.findViewById<View>(R.id.tvManualSetup).performClick()
        // Tapping manual setup starts `SetupActivity`, and that same intent is used to build it.
        val intent = shadowOf(pairingScreen).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, intent.component!!.className)
        val setup = Robolectric.buildActivity(SetupActivity::class.java, intent).setup().get()
        val code = setup.findViewById<TextView>(R.id.tvCode)
        idleUntil { code.text.isNotEmpty() }
        // `markPaired` confirms the shown code on the stub, which lets setup complete.
        val device = stub.markPaired(code.text.toString())
        idleUntil { setup.isFinishing }
        val prefs = SecurePrefs(app)
        assertEquals(device.id, prefs.deviceId)
        assertEquals(device.token, prefs.bearerToken)
        assertEquals(PlayerActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        // The MQTT credentials may arrive after setup has finished, so they are awaited
        // separately.
        idleUntil { prefs.mqttPassword != null }
        assertEquals(device.id, prefs.mqttUsername)
        assertEquals(device.mqttPassword, prefs.mqttPassword)
    }
}
