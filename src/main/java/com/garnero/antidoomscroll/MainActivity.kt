/*
 * Runs a single-activity app whose screens are sibling views in one layout, switched by show() so
 * that one is visible and the rest are hidden. Startup passes a permissions gate (usage access
 * and, on Android 13+, notifications). Then comes a setup screen whose app and limit choices stay
 * as drafts until Save writes them to Store. After that, a home screen shows today's usage,
 * completion counts and notes. A pause flow goes from a five-second countdown to an optional
 * check-in, a gesture picked through Gestures, and an optional note. The gateDismissed and
 * inSystemSettings flags, updated in lifecycle callbacks, decide when the gate returns.
 */
package com.garnero.antidoomscroll

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.slider.Slider
import java.util.Date
import kotlin.concurrent.thread

/**
 * Keeps all UI state in fields because the screens are plain views, not fragments; this class
 * saves none of it in a Bundle, so only what Store persists outlives a recreated activity.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var store: Store
    private lateinit var gestures: List<Gesture>
    /**
     * Back handling and onPermissionsChanged branch on this value, and it is only assigned inside
     * show().
     */
    private var current = Screen.SETUP

    // Setup screen selection (only applied on Save).
    private var draftLimit = BuildConfig.LIMIT_DEFAULT_MINUTES
    private val draftApps = mutableSetOf<String>()
    /**
     * Filled once by buildAppTiles, so openSetup can re-sync each tile's activated state with
     * draftApps without rebuilding the grids.
     */
    private val appTiles = mutableMapOf<String, TextView>()   // pkg → its tile

    // Pause / check-in state.
    private var pauseTimer: CountDownTimer? = null
    /**
     * Null stands for no check-in, whether it comes from Skip or from the feelJust button, which
     * maps to null in feelingOptions.
     */
    private var feeling: String? = null
    /**
     * Either "home" or "out"; setPlace keeps this value and the two toggle views in step.
     */
    private var place: String = "home"
    /**
     * The gesture currently on screen: Done records its id, and Another excludes it from the next
     * pick.
     */
    private var shown: Gesture? = null
    private var options: List<Gesture> = emptyList()

    // Set when the user taps "Not now" on the gate; cleared when they really leave the app.
    private var gateDismissed = false

    // True while the user is in the system permission settings, so onStop doesn't
    // clear gateDismissed.
    private var inSystemSettings = false

    // Asks for the notification permission through the system dialog.
    private val requestNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { onPermissionsChanged() }

    /**
     * Built in onCreate after setContentView; show() walks this map, so a screen left out of it
     * would never be hidden.
     */
    private lateinit var screens: Map<Screen, View>

    private val feelingOptions = mapOf(
        R.id.feelBored to "bored",
        R.id.feelLonely to "lonely",
        R.id.feelAnxious to "anxious",
        R.id.feelTired to "tired",
        R.id.feelJust to null,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Store and the gesture list are created before any bind call, because the click handlers
        // and the first show() read them.
        store = Store(this)
        gestures = Gestures.load(this)
        UsageCheck.ensureChannel(this)

        screens = mapOf(
            Screen.PERMISSIONS to findViewById<View>(R.id.screenPermissions),
            Screen.SETUP to findViewById<View>(R.id.screenSetup),
            Screen.HOME to findViewById<View>(R.id.screenHome),
            Screen.PAUSE to findViewById<View>(R.id.screenPause),
            Screen.CHECKIN to findViewById<View>(R.id.screenCheckin),
            Screen.GESTURE to findViewById<View>(R.id.screenGesture),
            Screen.NOTE to findViewById<View>(R.id.screenNote),
        )

        // Brand: tint the period orange.
        findViewById<TextView>(R.id.brandName).text = SpannableString("pause.").apply {
            // The span runs from index 5 to 6 of "pause.", which covers only the trailing period.
            setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this@MainActivity, R.color.orange)),
                5, 6, 0,
            )
        }

        // Listeners are bound once here; later screen changes only toggle visibility and text.
        bindGate()
        bindSetup()
        bindHome()
        bindFlow()

        // System back: walk back up through the flow, then hand off to the system.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Flow screens return home, and setup returns home only once a configuration
                // exists. Otherwise the callback disables itself, re-dispatches so the next
                // handler (normally the default that finishes the activity) runs, then re-enables
                // itself for the next press.
                when (current) {
                    Screen.PAUSE, Screen.CHECKIN, Screen.GESTURE, Screen.NOTE -> goHome()
                    Screen.SETUP -> if (store.isConfigured) goHome()
                        else { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
                    else -> { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
                }
            }
        })

        // A START_PAUSE intent skips the gate entirely; otherwise a missing permission shows the
        // gate. The first screen appears without animation.
        if (intent?.action == "com.garnero.antidoomscroll.START_PAUSE") startPause()
        else if (!allPermissionsGranted()) showGate(animate = false)
        else continueAfterGate(animate = false)
    }

    // A notification tap can arrive while the activity is already running.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The current != PAUSE check keeps a repeated notification tap from restarting the
        // countdown midway.
        if (intent.action == "com.garnero.antidoomscroll.START_PAUSE" && current != Screen.PAUSE) startPause()
    }

    // Returning from a system permission settings screen, or coming back from the
    // system notification dialog: reflect the current state rather than assume.
    override fun onResume() {
        super.onResume()
        // Cleared before onPermissionsChanged runs, so that a later onStop counts as really
        // leaving the app.
        inSystemSettings = false
        onPermissionsChanged()
    }

    // Leaving the app (not for system settings, not for a configuration change)
    // brings the gate back next time.
    override fun onStop() {
        super.onStop()
        // isChangingConfigurations is true during rotation, so a dismissed gate stays dismissed
        // across it.
        if (!inSystemSettings && !isChangingConfigurations) gateDismissed = false
    }

    override fun onDestroy() {
        // Cancelled so that no pending tick writes to the views of a destroyed activity.
        pauseTimer?.cancel()
        super.onDestroy()
    }

    private fun show(screen: Screen, animate: Boolean = true) {
        current = screen
        // Every screen other than the target is set to GONE, not INVISIBLE, so hidden screens take
        // no space in the shared scroll container.
        screens.forEach { (s, v) -> v.visibility = if (s == screen) View.VISIBLE else View.GONE }
        findViewById<View>(R.id.btnSettings).visibility =
            if (screen == Screen.HOME) View.VISIBLE else View.GONE
        // All screens share one ScrollView, so the offset is reset; otherwise the new screen would
        // open at the previous screen's scroll position.
        findViewById<ScrollView>(R.id.scroll).scrollTo(0, 0)
        // Home data is re-read from Store on each visit rather than cached.
        if (screen == Screen.HOME) refreshHome()

        val view = screens.getValue(screen)
        if (animate) {
            view.alpha = 0f
            // Converts 8 dp to pixels; the view starts that far down and fully transparent, then
            // slides up while fading in over 320 ms.
            view.translationY = 8 * resources.displayMetrics.density
            view.animate().alpha(1f).translationY(0f).setDuration(320).start()
        }
    }

    private fun goHome() {
        // Cancelling the timer stops onFinish from re-enabling the pause button after the user has
        // left. The keyboard may still be open from the note input.
        pauseTimer?.cancel()
        hideKeyboard()
        show(Screen.HOME, animate = false)
    }

    // ── Permissions gate ───────────────────────────────────────────────────
    // The gate stays up until both permissions are granted; "Not now" skips it.

    private fun allPermissionsGranted(): Boolean =
        UsageTracker.hasPermission(this) && hasNotificationPermission()

    private fun bindGate() {
        findViewById<View>(R.id.gateBtnUsage).setOnClickListener { openUsageAccessSettings() }
        findViewById<View>(R.id.gateBtnNotif).setOnClickListener { requestNotificationPermission() }
        findViewById<View>(R.id.gateBtnLater).setOnClickListener {
            // Set before continueAfterGate, so the next resume's onPermissionsChanged won't push
            // the gate back while a permission is still missing.
            gateDismissed = true
            continueAfterGate()
        }
    }

    private fun showGate(animate: Boolean = true) {
        refreshGate()
        show(Screen.PERMISSIONS, animate)
    }

    private fun refreshGate() {
        val usage = UsageTracker.hasPermission(this)
        val notif = hasNotificationPermission()
        // Both checks are read once and reused for the cards and the counter; for example, usage
        // granted with notifications denied gives "1 of 2 done".
        refreshGateItem(R.id.gateUsageCard, R.id.gateUsageCheck, R.id.gateUsageStatus,
            R.id.gateBtnUsage, todoMark = "1", done = usage)
        refreshGateItem(R.id.gateNotifCard, R.id.gateNotifCheck, R.id.gateNotifStatus,
            R.id.gateBtnNotif, todoMark = "2", done = notif)
        findViewById<TextView>(R.id.gateProgress).text =
            "${listOf(usage, notif).count { it }} of 2 done"
    }

    /** Reflect the latest permission state — called on every resume and after a grant. */
    private fun onPermissionsChanged() {
        // Flow screens are never interrupted by the gate, even if a permission is revoked midway.
        val inFlow = current in setOf(
            Screen.PAUSE, Screen.CHECKIN, Screen.GESTURE, Screen.NOTE,
        )
        // Branch order matters. The gate screen is handled first, so the third branch fires only
        // from setup or home. Home is refreshed only when all permissions are present or the gate
        // was dismissed.
        when {
            current == Screen.PERMISSIONS && allPermissionsGranted() -> continueAfterGate()
            current == Screen.PERMISSIONS -> refreshGate()        // still waiting on the dialog/settings
            !inFlow && !gateDismissed &&
                !allPermissionsGranted() -> showGate()            // a permission is missing
            current == Screen.HOME -> refreshHome()
        }
    }

    /** Leave the gate: home when already set up, otherwise the setup screen. */
    private fun continueAfterGate(animate: Boolean = true) {
        // UsageCheck.schedule runs on every pass through here once configured, not only after the
        // first setup.
        if (store.isConfigured) {
            UsageCheck.schedule(this)
            show(Screen.HOME, animate)
        } else {
            openSetup(animate)
        }
    }

    private fun openUsageAccessSettings() {
        inSystemSettings = true
        // The same key goes out twice, as a top-level extra and inside the args bundle, both
        // holding the package name.
        val fragmentArgKey = ":settings:fragment_args_key"
        val args = Bundle().apply { putString(fragmentArgKey, packageName) }

        // Asks the settings screen to highlight this app's entry.
        fun Intent.withHighlight(): Intent = apply {
            putExtra(fragmentArgKey, this@MainActivity.packageName)
            putExtra(":settings:show_fragment_args", args)
        }

        val intent = Intent(
            Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:$packageName")
        ).withHighlight()
        // If no activity resolves the package: URI for this action, the fallback sends the plain
        // action with the same highlight extras.
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).withHighlight())
        }
    }

    private fun requestNotificationPermission() {
        // Below API 33 notifications need no runtime grant, and hasNotificationPermission already
        // reports true there.
        if (Build.VERSION.SDK_INT < 33) return
        val prefs = getSharedPreferences("pause.prefs", MODE_PRIVATE)
        // Set for both the dialog route and the settings route, so that a stop while away does not
        // clear gateDismissed.
        inSystemSettings = true
        // The rationale check is false both before the first request and after a permanent denial;
        // the notif_asked flag tells these apart. The dialog is therefore tried first, and app
        // notification settings open once the system would no longer show it.
        val canAsk = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        if (canAsk || !prefs.getBoolean("notif_asked", false)) {
            prefs.edit().putBoolean("notif_asked", true).apply()
            requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            )
        }
    }

    // ── Setup ──────────────────────────────────────────────────────────────

    private fun bindSetup() {
        // Two groups: regular apps and browsers.
        buildAppTiles(findViewById(R.id.appGrid), Store.TARGET_APPS.filterNot { it.isBrowser })
        buildAppTiles(findViewById(R.id.browserGrid), Store.TARGET_APPS.filter { it.isBrowser })

        val slider = findViewById<Slider>(R.id.limitSlider)
        findViewById<View>(R.id.btnLimitMinus).visibility = View.GONE
        findViewById<View>(R.id.btnLimitPlus).visibility = View.GONE
        slider.visibility = View.VISIBLE
        slider.valueFrom = BuildConfig.LIMIT_MIN_MINUTES.toFloat()
        slider.valueTo = BuildConfig.LIMIT_MAX_MINUTES.toFloat()
        // Only user drags reach setDraftLimit. The slider writes made by setDraftLimit itself come
        // back with fromUser false, so they cause no feedback loop.
        slider.addOnChangeListener { _, value, fromUser -> if (fromUser) setDraftLimit(value.toInt()) }

        findViewById<View>(R.id.btnLimitMinus).setOnClickListener {
            // Steps by 1 at or below 5 and by 5 above it, for example 5 → 4 and 15 → 10;
            // setDraftLimit then clamps the result.
            setDraftLimit(if (draftLimit <= 5) draftLimit - 1 else draftLimit - 5)
        }
        findViewById<View>(R.id.btnLimitPlus).setOnClickListener {
            // Steps by 1 below 5 and by 5 from 5 upward, for example 4 → 5 and 5 → 10.
            setDraftLimit(if (draftLimit < 5) draftLimit + 1 else draftLimit + 5)
        }
        findViewById<View>(R.id.btnSaveSetup).setOnClickListener {
            // An empty selection is refused before anything is written to Store.
            if (draftApps.isEmpty()) {
                toast("Choose at least one app to include in your boundary.")
                return@setOnClickListener
            }
            store.selectedApps = draftApps.toSet()
            store.limitMinutes = draftLimit
            // The new apps, the new limit and the cleared lastCheckDay are all stored before the
            // immediate check reads them.
            store.lastCheckDay = null

            // Run a check right away and reschedule from its result.
            val app = applicationContext
            // Runs on a plain background thread with the application context, so the work does not
            // hold this activity; its result goes straight to UsageCheck.schedule.
            thread {
                val next = UsageCheck.run(app, false)
                UsageCheck.schedule(app, next, true)
            }
            // Home is shown without waiting for the thread, so its figures may predate the check.
            show(Screen.HOME)
        }
    }

    /** Fill a container with tiles for [apps] (one group of the picker), installed
     *  apps first. Installed apps show their real launcher icon; the rest show their glyph. */
    private fun buildAppTiles(container: LinearLayout, apps: List<TargetApp>) {
        val dp = resources.displayMetrics.density
        val iconPx = (26 * dp).toInt()
        // sortedBy on a Boolean puts false first, so installed apps lead, and the stable sort
        // keeps each group's catalog order; chunked(2) then pairs the apps into rows.
        for ((rowIndex, row) in apps.sortedBy { !isInstalled(it.pkg) }.chunked(2).withIndex()) {
            val rowView = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Every row except the first gets a 10 dp top margin.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { if (rowIndex > 0) topMargin = (10 * dp).toInt() }
            }
            row.forEachIndexed { i, app ->
                val tile = layoutInflater.inflate(R.layout.item_app_option, rowView, false) as TextView
                (tile.layoutParams as LinearLayout.LayoutParams).apply {
                    // The 10 dp gap between the two tiles of a row is split into 5 dp on each
                    // side.
                    if (i == 0) marginEnd = (5 * dp).toInt() else marginStart = (5 * dp).toInt()
                }
                if (isInstalled(app.pkg)) {
                    // mutate() gives this tile its own drawable state. Bounds must be set because
                    // setCompoundDrawablesRelative uses the drawable's existing bounds.
                    val icon = packageManager.getApplicationIcon(app.pkg).mutate()
                    icon.setBounds(0, 0, iconPx, iconPx)
                    tile.setCompoundDrawablesRelative(icon, null, null, null)
                    tile.text = app.label
                } else {
                    tile.text = "${app.glyph}   ${app.label}  ·  not installed"
                    tile.alpha = 0.55f
                }
                tile.setOnClickListener {
                    // add returns false when the package is already present, so one tap toggles
                    // membership. Only draftApps changes; Store is untouched until Save.
                    if (!draftApps.add(app.pkg)) draftApps.remove(app.pkg)
                    tile.isActivated = app.pkg in draftApps
                }
                appTiles[app.pkg] = tile
                rowView.addView(tile)
            }
            if (row.size == 1) {   // odd count — keep the lone tile half-width
                // An empty weight-1 view with the same 5 dp margin fills the second slot.
                rowView.addView(
                    View(this),
                    LinearLayout.LayoutParams(0, 0, 1f).apply { marginStart = (5 * dp).toInt() }
                )
            }
            container.addView(rowView)
        }
    }

    private fun isInstalled(pkg: String): Boolean = try {
        // getApplicationInfo throws NameNotFoundException for a package it cannot find, and that
        // becomes false.
        packageManager.getApplicationInfo(pkg, 0); true
    } catch (_: PackageManager.NameNotFoundException) { false }

    private fun openSetup(animate: Boolean = true) {
        // Drafts are reloaded from Store on each visit, so leaving setup without saving discards
        // changes.
        draftApps.clear()
        draftApps.addAll(store.selectedApps)
        appTiles.forEach { (pkg, view) -> view.isActivated = pkg in draftApps }
        // A stored limit of 0 or less falls back to the default.
        setDraftLimit(if (store.limitMinutes > 0) store.limitMinutes else BuildConfig.LIMIT_DEFAULT_MINUTES)
        show(Screen.SETUP, animate)
    }

    private fun setDraftLimit(value: Int) {
        // Every change to the draft limit passes through this clamp, including the button steps.
        draftLimit = value.coerceIn(BuildConfig.LIMIT_MIN_MINUTES, BuildConfig.LIMIT_MAX_MINUTES)
        findViewById<TextView>(R.id.limitValue).text = draftLimit.toString()
        val slider = findViewById<Slider>(R.id.limitSlider)
        // The label shows the exact value, while the slider snaps down to a 5-minute step counted
        // from the minimum; for example, with a minimum of 5, a limit of 23 gives ((23 − 5) / 5) ×
        // 5 + 5 = 20.
        val step = ((draftLimit - BuildConfig.LIMIT_MIN_MINUTES) / 5) * 5 + BuildConfig.LIMIT_MIN_MINUTES
        // The slider is written only when the step differs.
        if (slider.value.toInt() != step) slider.value = step.toFloat()
    }

    // ── Home ───────────────────────────────────────────────────────────────

    private fun bindHome() {
        findViewById<View>(R.id.btnSettings).setOnClickListener { openSetup() }
        findViewById<View>(R.id.btnPreview).setOnClickListener { startPause() }
        findViewById<View>(R.id.btnGrantUsage).setOnClickListener { openUsageAccessSettings() }
        findViewById<View>(R.id.btnGrantNotif).setOnClickListener { requestNotificationPermission() }
    }

    private fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

    private fun refreshHome() {
        val limit = store.limitMinutes
        // Filtering TARGET_APPS, rather than mapping selectedApps, keeps the catalog order and
        // drops stored packages that are not in the catalog.
        val apps = Store.TARGET_APPS.filter { it.pkg in store.selectedApps }
        findViewById<TextView>(R.id.boundaryTitle).text = "$limit minutes a day"
        findViewById<TextView>(R.id.selectedApps).text =
            if (apps.isEmpty()) "No apps selected" else apps.joinToString("  ·  ") { it.label }

        // Permissions card — hidden once everything needed to work is granted.
        val hasUsage = UsageTracker.hasPermission(this)
        val hasNotif = hasNotificationPermission()
        // The card disappears only when both permissions are present.
        findViewById<View>(R.id.permCard).visibility =
            if (hasUsage && hasNotif) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnGrantUsage).visibility =
            if (hasUsage) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnGrantNotif).visibility =
            if (!hasNotif) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.permText).text = listOfNotNull(
            if (!hasUsage) "Usage access lets pause. see how long the chosen apps were open today. " +
                "It can't see what you do inside them." else null,
            if (!hasNotif) "Notifications let it tell you when you've gone past your limit." else null,
        ).joinToString("\n\n")

        val progress = findViewById<LinearProgressIndicator>(R.id.usageProgress)
        val usageText = findViewById<TextView>(R.id.usageText)
        val usageDetail = findViewById<TextView>(R.id.usageDetail)
        val checkStatus = findViewById<TextView>(R.id.checkStatus)

        val lastCheck = store.lastCheckAt
        checkStatus.text = when {
            !hasUsage -> "Background checks start once usage access is on."
            lastCheck > 0 -> "Checks about every ${BuildConfig.CHECK_INTERVAL_MINUTES} min · last at " +
                DateFormat.getTimeFormat(this).format(Date(lastCheck))
            else -> "Checks about every ${BuildConfig.CHECK_INTERVAL_MINUTES} min while your phone is in use."
        }

        if (!hasUsage) {
            progress.progress = 0
            usageText.text = "Today: —"
            usageDetail.text = ""
        } else {
            // foregroundMsToday runs off the main thread, and each home refresh starts its own
            // thread.
            thread {
                val usage = UsageTracker.foregroundMsToday(this, store.selectedApps)
                runOnUiThread {
                    // The activity may have closed while the query ran; in that case the views are
                    // left alone.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // Per-app milliseconds are summed, then floored to whole minutes.
                    val minutes = (usage.values.sum() / 60000L).toInt()
                    // Reaching the limit exactly already counts as over.
                    val over = minutes >= limit
                    // The percentage is capped at 100: 45 of 30 min gives 150, capped to 100, and
                    // 12 of 30 gives 40. A limit of 0 shows 0 instead of dividing by zero.
                    progress.setProgressCompat(
                        if (limit > 0) (minutes * 100 / limit).coerceAtMost(100) else 0, true
                    )
                    progress.setIndicatorColor(
                        ContextCompat.getColor(this, if (over) R.color.orange else R.color.green)
                    )
                    usageText.text = if (over) "Today: $minutes min — past your limit"
                        else "Today: $minutes of $limit min"
                    // Each app's minutes are floored separately, so they may add up to less than
                    // the total above; an app missing from the result shows 0.
                    usageDetail.text = apps.joinToString("  ·  ") { "${it.label} ${(usage[it.pkg] ?: 0L) / 60000L} min" }
                }
            }
        }

        renderCounts()
        renderNotes()
    }

    private fun renderCounts() {
        val all = store.completions
        val today = UsageTracker.startOfToday()
        // Completions stamped at or after the start of today count toward today; the total counts
        // every stored completion.
        findViewById<TextView>(R.id.countToday).text = all.count { it.at >= today }.toString()
        findViewById<TextView>(R.id.countTotal).text = all.size.toString()
    }

    private fun renderNotes() {
        val container = findViewById<LinearLayout>(R.id.notesList)
        // Cleared on every refresh so that repeated home visits don't stack duplicate rows.
        container.removeAllViews()
        val notes = store.notes
        if (notes.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No notes saved. That's completely fine."
                setTextColor(0xFFA0A195.toInt())
                textSize = 13f
                setTypeface(typeface, Typeface.ITALIC)
            })
            return
        }
        val dp = resources.displayMetrics.density
        // At most the first four notes in Store's order are shown.
        for (note in notes.take(4)) {
            container.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_note)
                setPadding((13 * dp).toInt(), (9 * dp).toInt(), (11 * dp).toInt(), (9 * dp).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (8 * dp).toInt() }
                addView(TextView(context).apply {
                    text = note.text
                    setTextColor(0xFF55584E.toInt())
                    textSize = 13f
                })
                addView(TextView(context).apply {
                    text = DateFormat.getMediumDateFormat(context).format(Date(note.createdAt))
                    setTextColor(0xFF999A8E.toInt())
                    textSize = 11f
                })
            })
        }
    }

    // ── Pause flow ─────────────────────────────────────────────────────────

    private fun bindFlow() {
        findViewById<MaterialButton>(R.id.btnPauseContinue).setOnClickListener { startCheckin() }
        findViewById<View>(R.id.btnPauseCancel).setOnClickListener { goHome() }

        // Each feeling button stores its value and goes straight to a gesture, so the place toggle
        // must be set before a feeling is tapped.
        feelingOptions.forEach { (id, value) ->
            findViewById<View>(id).setOnClickListener { feeling = value; showGesture() }
        }
        findViewById<View>(R.id.ctxHome).setOnClickListener { setPlace("home") }
        findViewById<View>(R.id.ctxOut).setOnClickListener { setPlace("out") }
        findViewById<View>(R.id.btnSkipCheckin).setOnClickListener { feeling = null; showGesture() }

        findViewById<View>(R.id.btnDone).setOnClickListener {
            // The completion is recorded on Done, before the note screen appears, so it counts
            // even when no note is saved.
            shown?.let { store.addCompletion(it.id) }
            findViewById<EditText>(R.id.noteInput).setText("")
            show(Screen.NOTE)
        }
        findViewById<View>(R.id.btnAnother).setOnClickListener {
            // Excludes the gesture just shown, so the reroll differs from it whenever another
            // option fits.
            showGesture(excludeId = shown?.id)
        }

        findViewById<View>(R.id.btnNotNow).setOnClickListener { goHome() }
        findViewById<View>(R.id.btnSaveNote).setOnClickListener {
            val text = findViewById<EditText>(R.id.noteInput).text.toString().trim()
            // Whitespace-only input saves nothing; either way the flow ends at home.
            if (text.isNotEmpty()) {
                store.addNote(Note(System.currentTimeMillis(), shown?.id ?: "", text))
                toast("Note saved")
            }
            goHome()
        }
        findViewById<View>(R.id.btnFinish).setOnClickListener { goHome() }
    }

    private fun startPause() {
        val button = findViewById<MaterialButton>(R.id.btnPauseContinue)
        val timer = findViewById<TextView>(R.id.timerValue)
        // The continue button stays disabled until the countdown finishes.
        button.isEnabled = false
        button.text = "Take a quick check-in"
        timer.text = "5"
        show(Screen.PAUSE)

        // Any earlier timer is cancelled first, so that two countdowns never write to the same
        // views.
        pauseTimer?.cancel()
        pauseTimer = object : CountDownTimer(PAUSE_MS, 250) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up to whole seconds: 4,100 ms left shows 5, and 4,000 ms shows 4. The 250
                // ms tick keeps the change close to each second boundary.
                timer.text = ((millisUntilFinished + 999) / 1000).toString()
            }
            override fun onFinish() {
                timer.text = "0"
                button.isEnabled = true
                button.text = "Take a quick check-in  →"
            }
        }.start()
    }

    private fun startCheckin() {
        // Each check-in starts from no feeling and "home", whatever the previous run chose.
        feeling = null
        setPlace("home")
        show(Screen.CHECKIN)
    }

    private fun setPlace(value: String) {
        place = value
        findViewById<View>(R.id.ctxHome).isActivated = value == "home"
        findViewById<View>(R.id.ctxOut).isActivated = value == "out"
    }

    private fun showGesture(excludeId: String? = null) {
        // The list is rebuilt from the current feeling and place on every call, including rerolls.
        options = Gestures.options(gestures, feeling, place, excludeId)
        // With no fitting gesture the flow ends at home instead of showing an empty card.
        if (options.isEmpty()) {
            toast("No gesture fits this context right now. You can leave it here.")
            goHome()
            return
        }
        // random() is safe here because the empty case has already returned.
        val picked = options.random()
        shown = picked

        val feelingText = feeling?.let { "For feeling $it" } ?: "No check-in"
        val placeText = if (place == "home") "At home" else "Out and about"
        findViewById<TextView>(R.id.gestureContext).text = "$feelingText  ·  $placeText"
        findViewById<TextView>(R.id.gestureTitle).text = picked.text
        findViewById<TextView>(R.id.gestureWhy).text = picked.why
        findViewById<TextView>(R.id.gestureEvidence).text =
            "Evidence: ${picked.evidence.joinToString(", ")}  ·  ${picked.strength}"
        findViewById<TextView>(R.id.gestureCaveat).apply {
            text = picked.caveat ?: ""
            // A null caveat hides the line entirely rather than leaving an empty gap.
            visibility = if (picked.caveat != null) View.VISIBLE else View.GONE
        }
        show(Screen.GESTURE)
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the decor view's window token, so the keyboard closes whichever view holds focus.
        imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * The "5" that startPause shows before the first tick matches this five-second length.
         */
        private const val PAUSE_MS = 5_000L
    }

    /**
     * Each value has exactly one root view in screens.
     */
    private enum class Screen { PERMISSIONS, SETUP, HOME, PAUSE, CHECKIN, GESTURE, NOTE }
}

/**
 * Update one permission card and its status pill: a check mark or the step number,
 * the status word, and the "Grant" button shown only while it's to do.
 */
private fun MainActivity.refreshGateItem(
    cardId: Int,
    checkId: Int,
    statusId: Int,
    buttonId: Int,
    todoMark: String,
    done: Boolean,
) {
    // As an extension on MainActivity, this@refreshGateItem is the activity and serves as the
    // Context for resolving colors.
    findViewById<TextView>(checkId).apply {
        text = if (done) "✓" else todoMark
        setBackgroundResource(if (done) R.drawable.bg_check_done else R.drawable.bg_check_todo)
        setTextColor(if (done) 0xFFFFFFFF.toInt() else ContextCompat.getColor(this@refreshGateItem, R.color.orange))
    }
    findViewById<TextView>(statusId).apply {
        text = if (done) "Done" else "Not done yet"
        setBackgroundResource(if (done) R.drawable.bg_status_done else R.drawable.bg_status_todo)
        setTextColor(
            ContextCompat.getColor(this@refreshGateItem, if (done) R.color.green_dark else R.color.orange)
        )
    }
    findViewById<View>(buttonId).visibility = if (done) View.GONE else View.VISIBLE
    // A finished card is dimmed to 70% so the remaining step stands out.
    findViewById<View>(cardId).alpha = if (done) 0.7f else 1f
}
