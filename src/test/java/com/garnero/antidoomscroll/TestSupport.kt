package com.garnero.antidoomscroll

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Shared by the Robolectric tests: permissions, the saved setup, and reading the screen.

val app: Application get() = RuntimeEnvironment.getApplication()

fun setUsageAccess(allowed: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
    AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
    if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED,
)

fun grantAll() {
    setUsageAccess(true)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
}

fun saveSetup(limit: Int, vararg apps: String) = Store(app).run {
    selectedApps = apps.toSet()
    limitMinutes = limit
}

/** Runs the main looper until [done] holds, for work that a background thread hands back. */
fun waitUntil(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
fun Activity.click(id: Int) = findViewById<View>(id).performClick()
