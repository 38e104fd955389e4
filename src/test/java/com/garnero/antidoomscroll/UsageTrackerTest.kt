package com.garnero.antidoomscroll

import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsageTrackerTest {

    @Test
    fun countsClosedAndOpenStretchesOfChosenAppsSinceMidnight() {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        val midnight = UsageTracker.startOfToday()
        // Yesterday's stretch is outside the window.
        usage.addEvent("a", midnight - 120_000, Event.ACTIVITY_RESUMED)
        usage.addEvent("a", midnight - 60_000, Event.ACTIVITY_PAUSED)
        // A closed stretch of 3 minutes; a second resume while in front does not restart it.
        usage.addEvent("a", now - 600_000, Event.ACTIVITY_RESUMED)
        usage.addEvent("a", now - 500_000, Event.ACTIVITY_RESUMED)
        usage.addEvent("a", now - 420_000, Event.ACTIVITY_STOPPED)
        // Still in front: counts until now.
        usage.addEvent("b", now - 120_000, Event.ACTIVITY_RESUMED)
        // Not chosen.
        usage.addEvent("c", now - 300_000, Event.ACTIVITY_RESUMED)
        usage.addEvent("c", now - 100_000, Event.ACTIVITY_PAUSED)

        val ms = UsageTracker.foregroundMsToday(app, setOf("a", "b"))
        assertEquals(setOf("a", "b"), ms.keys)
        assertEquals(180_000L, ms["a"])
        assertTrue(ms.getValue("b") >= 120_000L)
    }
}
