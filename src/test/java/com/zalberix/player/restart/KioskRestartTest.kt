/*
 * Tests the kiosk player's restart paths through Robolectric's shadow `AlarmManager`: the watchdog
 * alarm, the uncaught-exception handler with its back-off, and the boot receiver. Tests fire a
 * scheduled alarm looked up by intent action, then check whether `MainActivity` was started.
 * `openAndClose` runs a real player session and then makes the alive stamp stale, which is the
 * state the watchdog acts on. `Settings` is shared state: the tests read what the production code
 * writes.
 */
package com.zalberix.player.restart

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.zalberix.player.MainActivity
import com.zalberix.player.data.Settings
import com.zalberix.player.telemetry.Telemetry
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class KioskRestartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings(app)
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * `single` throws when zero or several alarms carry the action, so every lookup also asserts
     * exactly one is scheduled.
     */
    private fun alarm(action: String): ShadowAlarmManager.ScheduledAlarm =
        alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == action }

    /** Fires the alarm of [action]; true when that opened the player. */
    private fun fire(action: String): Boolean {
        // Firing only runs the alarm's intent. Idling the main looper then runs whatever work that
        // posted.
        alarms.fireAlarm(alarm(action))
        shadowOf(Looper.getMainLooper()).idle()
        // `nextStartedActivity` consumes the entry it returns, so each call sees only starts made
        // since the previous check.
        return shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name
    }

    private fun openAndClose(userLeaves: Boolean) {
        // The activity is launched with no extras.
        val player = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(settings.lastAliveAt > 0)
        settings.lastAliveAt = 1 // the stamp loop writes it again every 30 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // The stamp can only exceed 1 if the loop wrote it during the 30 simulated seconds.
        assertTrue(settings.lastAliveAt > 1)
        // `userLeaving()` marks the exit as the user's own choice.
        if (userLeaves) player.userLeaving()
        player.pause().stop().destroy()
        // Starts made during the session are dropped, so `fire` sees only what the alarm caused.
        shadowOf(app).clearNextStartedActivities()
        // The player has been gone longer than the watchdog's patience (wall clock, not simulated).
        settings.lastAliveAt = System.currentTimeMillis() - RestartPolicy.STALE_AFTER_MS - 1_000
    }

    @Test
    fun theWatchdogReopensAClosedPlayerButNotOneTheUserLeft() {
        openAndClose(userLeaves = true)
        assertTrue(!fire(Restarter.ACTION_WATCHDOG))
        openAndClose(userLeaves = false)
        assertTrue(fire(Restarter.ACTION_WATCHDOG))
        // Throws unless exactly one watchdog alarm is scheduled again after firing.
        alarm(Restarter.ACTION_WATCHDOG) // re-armed
        assertTrue(settings.lastRestartReason!!.contains("não estava aberto"))
    }

    @Test
    fun aCrashIsRecordedReopensWithBackOffAndIsReportedOnTheNextStart() {
        val cause = "boom ${System.nanoTime()}"
        // The `!!` requires the application to have installed a default handler.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        handler.uncaughtException(Thread.currentThread(), IllegalStateException(cause))
        assertEquals("IllegalStateException: $cause", settings.lastCrash)
        // The simulated clock does not move between scheduling and this read, so the difference is
        // exactly the chosen delay.
        val first = alarm(Restarter.ACTION_CRASH).triggerAtTime - SystemClock.elapsedRealtime()
        handler.uncaughtException(Thread.currentThread(), IllegalStateException(cause))
        val second = alarm(Restarter.ACTION_CRASH).triggerAtTime - SystemClock.elapsedRealtime()
        // The first crash schedules a 3 s reopen and the second a 10 s one.
        assertEquals(listOf(3_000L, 10_000L), listOf(first, second))
        assertTrue(fire(Restarter.ACTION_CRASH))
        // The next process start reports why the player was reopened, then forgets it.
        app.onCreate()
        assertNull(settings.lastRestartReason)
        assertTrue(Telemetry.shared.snapshot().events.any { it.message.contains(cause) && it.message.contains("reaberto") })
    }

    @Test
    fun bootOpensThePlayer() {
        // A boot broadcast alone must start the player.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
