package com.garnero.antidoomscroll

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsageCheckTest {

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun usedElevenMinutes() {
        grantAll()
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent("a", System.currentTimeMillis() - 11 * 60_000, Event.ACTIVITY_RESUMED)
        UsageCheck.ensureChannel(app)
    }

    @Test
    fun aCheckPastTheLimitNotifiesOnceADay() {
        saveSetup(30, "a")
        assertEquals(10 * 60_000L, UsageCheck.run(app, false))
        assertEquals(0, notifications.size())
        assertTrue(Store(app).lastCheckAt > 0)

        Store(app).limitMinutes = 10
        // An alarm's check waits while the phone is not in use.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        UsageCheck.run(app, true)
        assertEquals(0, notifications.size())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
        UsageCheck.run(app, true)
        assertEquals(1, notifications.size())
        app.getSystemService(NotificationManager::class.java).cancelAll()
        UsageCheck.run(app, true)
        assertEquals(0, notifications.size())
        // Setup's Save resets the day, which allows the next one.
        Store(app).lastCheckDay = null
        UsageCheck.run(app, false)
        assertEquals(1, notifications.size())
    }

    @Test
    fun theAlarmRunsACheckAndSchedulesTheNext() {
        saveSetup(10, "a")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        UsageCheck.schedule(app, 1_000L, true)
        val deadline = Store(app).nextCheckDeadline
        assertEquals(deadline, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        // A pending check is kept.
        UsageCheck.schedule(app)
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(deadline, Store(app).nextCheckDeadline)

        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        waitUntil { alarms.peekNextScheduledAlarm()?.triggerAtTime == Store(app).nextCheckDeadline &&
            Store(app).nextCheckDeadline > deadline + 9 * 60_000 }
        assertEquals(1, notifications.size())
    }

    @Test
    fun theNotificationOpensThePause() {
        saveSetup(10, "a")
        UsageCheck.run(app, false)
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertTrue(Robolectric.buildActivity(MainActivity::class.java, tap).setup().get().shows(R.id.screenPause))

        val open = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(open.get().shows(R.id.screenHome))
        open.newIntent(tap)
        assertTrue(open.get().shows(R.id.screenPause))
    }
}
