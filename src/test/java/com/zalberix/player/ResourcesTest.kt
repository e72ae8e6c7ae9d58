/*
 * Inflates the pairing and main layouts under the app theme and checks that the views the
 * activities look up are found, that the resource ids and the style id equal fixed constants, and
 * that the expiry string formats its two numbers.
 */
package com.zalberix.player

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun layoutsInflateWithTheAppThemeAndKeepTheirIds() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_SignagePlayer)
        val pairing = LayoutInflater.from(context).inflate(R.layout.activity_pairing, null)
        assertNotNull(pairing.findViewById<Button>(R.id.btnRetry))
        assertEquals(0x7f0a0059, R.id.btnRetry)
        assertEquals(0x7f0d001c, R.layout.activity_pairing)
        assertEquals(0x7f120299, R.style.Theme_SignagePlayer)
        // The output shows the seconds argument zero-padded to two digits, so 5 is written as 05.
        assertEquals("Expires in 2:05", context.getString(R.string.pairing_expires_in, 2, 5))
        assertNotNull(LayoutInflater.from(context).inflate(R.layout.activity_main, null).findViewById(R.id.playerView))
    }
}
