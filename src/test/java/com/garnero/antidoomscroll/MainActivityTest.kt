package com.garnero.antidoomscroll

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.slider.Slider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun startsOnTheGateAndNotNowGoesToSetup() {
        setUsageAccess(false)
        val activity = launch().get()
        assertTrue(activity.shows(R.id.screenPermissions))
        assertEquals("0 of 2 done", activity.text(R.id.gateProgress))
        activity.click(R.id.gateBtnLater)
        assertTrue(activity.shows(R.id.screenSetup))
        assertFalse(activity.shows(R.id.screenPermissions))
    }

    @Test
    fun launcherGoesToSetupOrHomeAndStartPauseGoesToThePause() {
        grantAll()
        assertTrue(launch().get().shows(R.id.screenSetup))
        saveSetup(30, "com.reddit.frontpage")
        assertTrue(launch().get().shows(R.id.screenHome))
        setUsageAccess(false)
        assertTrue(launch(Intent("com.garnero.antidoomscroll.START_PAUSE")).get().shows(R.id.screenPause))
    }

    @Test
    fun gateAsksForEachPermissionAndMovesOnOnceBothAreGranted() {
        setUsageAccess(false)
        val controller = launch()
        val activity = controller.get()
        val shadow = shadowOf(activity)
        assertEquals("Not done yet", activity.text(R.id.gateUsageStatus))

        // Really leaving the app after "Not now" brings the gate back.
        activity.click(R.id.gateBtnLater)
        controller.pause().stop().restart().start().resume()
        assertTrue(activity.shows(R.id.screenPermissions))

        activity.click(R.id.gateBtnUsage)
        val usage = shadow.nextStartedActivity
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.action)
        assertEquals("package:com.garnero.antidoomscroll", usage.dataString)
        // Without a screen for the package URI, the plain usage-access screen opens.
        shadowOf(app).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Usage" } },
        )
        activity.click(R.id.gateBtnUsage)
        assertNull(shadow.nextStartedActivity.data)
        shadowOf(app).checkActivities(false)

        // The first tap asks; after a lasting refusal the app's notification settings open.
        activity.click(R.id.gateBtnNotif)
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadow.lastRequestedPermission.requestedPermissions
        )
        activity.click(R.id.gateBtnNotif)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadow.nextStartedActivity.action)

        // Back from the settings with one granted, then with both: on to setup.
        setUsageAccess(true)
        controller.pause().resume()
        assertEquals("1 of 2 done", activity.text(R.id.gateProgress))
        assertEquals("Done", activity.text(R.id.gateUsageStatus))
        controller.pause().stop()
        grantAll()
        controller.restart().start().resume()
        assertTrue(activity.shows(R.id.screenSetup))
    }

    @Test
    fun setupPicksAppsAndALimitAndSaveStartsTheChecks() {
        grantAll()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.reddit.frontpage"
            applicationInfo = ApplicationInfo().apply { packageName = "com.reddit.frontpage" }
        })
        shadowOf(app.packageManager).setApplicationIcon("com.reddit.frontpage", ColorDrawable(Color.RED))
        val activity = launch().get()
        val rows = activity.findViewById<LinearLayout>(R.id.appGrid)
        val reddit = (rows.getChildAt(0) as LinearLayout).getChildAt(0) as TextView
        val instagram = (rows.getChildAt(0) as LinearLayout).getChildAt(1) as TextView
        // Installed first, with its icon; the rest dimmed with their glyph.
        assertEquals("Reddit", reddit.text.toString())
        assertNotNull(reddit.compoundDrawablesRelative[0])
        assertEquals("◎   Instagram  ·  not installed", instagram.text.toString())
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.browserGrid).childCount)

        activity.click(R.id.btnSaveSetup)
        assertEquals("Choose at least one app to include in your boundary.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.shows(R.id.screenSetup))

        reddit.performClick()
        instagram.performClick()
        instagram.performClick()
        assertTrue(reddit.isActivated)
        assertFalse(instagram.isActivated)

        // A tap at the slider's right end sets the most.
        val slider = activity.findViewById<Slider>(R.id.limitSlider)
        val x = slider.width - 1f
        val y = slider.height / 2f
        val t = SystemClock.uptimeMillis()
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        assertEquals("60", activity.text(R.id.limitValue))

        activity.click(R.id.btnSaveSetup)
        assertTrue(activity.shows(R.id.screenHome))
        assertEquals(setOf("com.reddit.frontpage"), Store(app).selectedApps)
        assertEquals(60, Store(app).limitMinutes)
        waitUntil { Store(app).nextCheckDeadline > 0 && Store(app).lastCheckAt > 0 }

        // Settings reopens setup with the saved choice; back without Save keeps it.
        activity.click(R.id.btnSettings)
        assertTrue(activity.shows(R.id.screenSetup))
        assertTrue(reddit.isActivated)
        instagram.performClick()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.shows(R.id.screenHome))
        assertEquals(setOf("com.reddit.frontpage"), Store(app).selectedApps)
    }

    @Test
    fun homeShowsTodaysMinutesAndWhatIsStillMissing() {
        setUsageAccess(false)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        saveSetup(30, "com.instagram.android", "com.reddit.frontpage")
        val controller = launch()
        val activity = controller.get()
        activity.click(R.id.gateBtnLater)
        assertEquals("30 minutes a day", activity.text(R.id.boundaryTitle))
        assertEquals("Instagram  ·  Reddit", activity.text(R.id.selectedApps))
        assertTrue(activity.shows(R.id.permCard))
        assertTrue(activity.shows(R.id.btnGrantUsage))
        assertFalse(activity.shows(R.id.btnGrantNotif))
        assertEquals("Today: —", activity.text(R.id.usageText))

        setUsageAccess(true)
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        usage.addEvent("com.instagram.android", now - 11 * 60_000, Event.ACTIVITY_RESUMED)
        usage.addEvent("com.instagram.android", now - 5 * 60_000, Event.ACTIVITY_PAUSED)
        usage.addEvent("com.reddit.frontpage", now - 5 * 60_000, Event.ACTIVITY_RESUMED)
        usage.addEvent("com.reddit.frontpage", now, Event.ACTIVITY_STOPPED)
        controller.pause().resume()
        waitUntil { activity.text(R.id.usageText) != "Today: —" }
        assertFalse(activity.shows(R.id.permCard))
        assertEquals("Today: 11 of 30 min", activity.text(R.id.usageText))
        assertEquals("Instagram 6 min  ·  Reddit 5 min", activity.text(R.id.usageDetail))

        Store(app).limitMinutes = 10
        controller.pause().resume()
        waitUntil { activity.text(R.id.usageText).endsWith("past your limit") }
        assertEquals("Today: 11 min — past your limit", activity.text(R.id.usageText))
        assertEquals(
            ContextCompat.getColor(app, R.color.orange),
            activity.findViewById<LinearProgressIndicator>(R.id.usageProgress).indicatorColor[0],
        )
    }

    @Test
    fun pauseFlowGoesFromPreviewToASavedNote() {
        grantAll()
        saveSetup(30, "com.reddit.frontpage")
        val activity = launch().get()
        val proceed = activity.findViewById<MaterialButton>(R.id.btnPauseContinue)
        fun countdown() {
            activity.click(R.id.btnPreview)
            assertTrue(activity.shows(R.id.screenPause))
            assertEquals("5", activity.text(R.id.timerValue))
            assertFalse(proceed.isEnabled)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertTrue(proceed.isEnabled)
            proceed.performClick()
        }

        countdown()
        assertTrue(activity.shows(R.id.screenCheckin))
        assertTrue(activity.findViewById<TextView>(R.id.ctxHome).isActivated)
        activity.click(R.id.ctxOut)
        activity.click(R.id.feelLonely)
        assertTrue(activity.shows(R.id.screenGesture))
        assertEquals("For feeling lonely  ·  Out and about", activity.text(R.id.gestureContext))
        val first = activity.text(R.id.gestureTitle)
        activity.click(R.id.btnAnother)
        assertNotEquals(first, activity.text(R.id.gestureTitle))
        // Of the two that fit, only the greeting has a caveat.
        assertEquals(activity.text(R.id.gestureTitle).startsWith("Say"), activity.shows(R.id.gestureCaveat))

        activity.click(R.id.btnDone)
        assertTrue(activity.shows(R.id.screenNote))
        activity.findViewById<EditText>(R.id.noteInput).setText("Texted my sister")
        activity.click(R.id.btnSaveNote)
        assertTrue(activity.shows(R.id.screenHome))
        assertEquals("1", activity.text(R.id.countToday))
        assertEquals("1", activity.text(R.id.countTotal))
        val note = activity.findViewById<LinearLayout>(R.id.notesList).getChildAt(0) as LinearLayout
        assertEquals("Texted my sister", (note.getChildAt(0) as TextView).text.toString())

        // An empty note is not saved; system back leaves the flow for home.
        countdown()
        activity.click(R.id.btnSkipCheckin)
        activity.click(R.id.btnDone)
        activity.click(R.id.btnSaveNote)
        assertEquals("2", activity.text(R.id.countTotal))
        assertEquals(1, Store(app).notes.size)
        activity.click(R.id.btnPreview)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.shows(R.id.screenHome))
        // Back on home goes to the system; back in a later flow still leads home.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.click(R.id.btnPreview)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.shows(R.id.screenHome))
    }
}
