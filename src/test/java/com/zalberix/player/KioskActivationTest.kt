package com.zalberix.player

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.zalberix.player.engine.EngineState
import com.zalberix.stub.StubServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KioskActivationTest {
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
        val device = stub.kioskDevices().single()
        assertEquals(device.code, code.text.toString())
        assertEquals(activity.getString(R.string.activation_title), activity.findViewById<TextView>(R.id.messageTitle).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pairingQr).visibility)

        stub.setKioskStatus("ACTIVE", code = device.code)
        idleUntil { activity.engine.state.value is EngineState.Playing }
        assertEquals(View.GONE, activity.overlay.visibility)
    }
}
