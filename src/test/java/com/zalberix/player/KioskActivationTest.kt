/*
 * Starts MainActivity under Robolectric with a server_url extra and advances the main looper with
 * idleUntil until the screen reaches each expected state. One test pairs a new device through a
 * StubServer and waits for playback. The other points the app at a port that first hangs, then
 * closes, then serves a stub that disables the device.
 */
package com.zalberix.player

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.zalberix.player.engine.EngineState
import com.zalberix.stub.StubServer
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KioskActivationTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own stub, closed in
     * tearDown.
     */
    private val stub = StubServer()

    @After
    fun tearDown() = stub.close()

    @Test
    fun newDeviceShowsItsCodeAndQrThenPlaysOnceActivated() {
        stub.loadContent(File("stubs/sample"))
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("server_url", stub.baseUrl)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val code = activity.findViewById<TextView>(R.id.code)
        idleUntil { code.text.isNotEmpty() }
        // single() fails unless the app registered exactly one kiosk device.
        val device = stub.kioskDevices().single()
        assertEquals(device.code, code.text.toString())
        assertEquals(activity.getString(R.string.activation_title), activity.findViewById<TextView>(R.id.messageTitle).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pairingQr).visibility)

        stub.setKioskStatus("ACTIVE", code = device.code)
        idleUntil { activity.engine.state.value is EngineState.Playing }
        assertEquals(View.GONE, activity.overlay.visibility)
    }

    @Test
    fun showsStartingThenConnectionErrorThenDisabled() {
        // Port 0 lets the system pick a free port. StubServer reuses it below, so the same
        // server_url reaches the stub.
        val silent = ServerSocket(0) // takes the connection, never answers
        val port = silent.localPort
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("server_url", "http://127.0.0.1:$port")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val title = activity.findViewById<TextView>(R.id.messageTitle)
        assertEquals(activity.getString(R.string.starting_title), title.text)
        // Closing the socket makes the app's connections fail, which the test expects to see as
        // the error title.
        silent.close()
        idleUntil { title.text == activity.getString(R.string.error_title) }
        StubServer(port).use { server ->
            idleUntil { server.kioskDevices().isNotEmpty() }
            server.setKioskStatus("DISABLED", deviceId = server.kioskDevices().single().id)
            idleUntil { title.text == activity.getString(R.string.disabled_title) }
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pairingRow).visibility)
    }
}
