/*
 * Keeps tracking settings, check bookkeeping, notes and completions in a private SharedPreferences
 * file. Each property reads or writes its key on every access, with no cached copy. The limit
 * getter returns -1 when the limit is unset. A positive stored value is clamped to the BuildConfig
 * bounds, so isConfigured is false until both a positive limit and at least one app are saved.
 * Notes and completions live as JSON array strings. They are rebuilt whole on each read and
 * rewritten whole on each write, so adding one record is a full read-modify-write.
 */
package com.garnero.antidoomscroll

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Settings and history, persisted in one place.
 *  Targets are user-driven (selected set); the limit is a single value in minutes. */
class Store(context: Context) {

    /**
     * Every setter uses apply, which updates this in-memory preferences object at once and writes
     * to disk in the background.
     */
    private val prefs = context.getSharedPreferences("pause.prefs", Context.MODE_PRIVATE)

    /** Apps the user chose to track. */
    var selectedApps: Set<String>
        get() = prefs.getStringSet("selected_apps", emptySet()) ?: emptySet()
        set(value) = prefs.edit().putStringSet("selected_apps", value).apply()

    /** The limit in minutes; a positive value is clamped to 10..60. */
    var limitMinutes: Int
        get() = prefs.getInt("limit_minutes", -1).let { if (it > 0) it.coerceIn(BuildConfig.LIMIT_MIN_MINUTES, BuildConfig.LIMIT_MAX_MINUTES) else it }
        set(value) = prefs.edit().putInt("limit_minutes", value).apply()

    /** Whether a positive limit and at least one app are set. */
    val isConfigured: Boolean get() = limitMinutes > 0 && selectedApps.isNotEmpty()

    // --- Check bookkeeping ---

    var lastCheckDay: String?
        get() = prefs.getString("last_check_day", null)
        set(value) = prefs.edit().putString("last_check_day", value).apply()

    /**
     * This and the next three Long fields read as 0 until first written.
     */
    var lastCheckedTotalMs: Long
        get() = prefs.getLong("last_checked_total_ms", 0L)
        set(value) = prefs.edit().putLong("last_checked_total_ms", value).apply()

    var lastCheckAt: Long
        get() = prefs.getLong("last_check_at", 0L)
        set(value) = prefs.edit().putLong("last_check_at", value).apply()

    var nextCheckDeadline: Long
        get() = prefs.getLong("next_check_deadline", 0L)
        set(value) = prefs.edit().putLong("next_check_deadline", value).apply()

    var lastNotifiedAt: Long
        get() = prefs.getLong("last_notified_at", 0L)
        set(value) = prefs.edit().putLong("last_notified_at", value).apply()

    // --- Notes ---

    var notes: List<Note>
        get() {
            // An absent key yields an empty list. Stored text that isn't a JSON array throws.
            val s = prefs.getString("notes_json", null) ?: return emptyList()
            val arr = JSONArray(s)
            return (0 until arr.length()).map {
                // createdAt and text are required. A record without gestureId loads with an empty
                // string.
                arr.getJSONObject(it).let { o ->
                    Note(o.getLong("createdAt"), o.optString("gestureId"), o.getString("text"))
                }
            }
        }
        set(value) {
            // Each note becomes an object with the same keys the getter reads back, so stored
            // order is preserved.
            val arr = JSONArray()
            value.forEach { n ->
                arr.put(JSONObject().put("createdAt", n.createdAt).put("gestureId", n.gestureId).put("text", n.text))
            }
            // The whole list replaces the previous string in a single key.
            prefs.edit().putString("notes_json", arr.toString()).apply()
        }

    /** Newest note first. */
    fun addNote(note: Note) { notes = listOf(note) + notes }

    // --- Completions ---

    var completions: List<Completion>
        get() {
            // Like notes, an absent key means no completions, and bad JSON throws.
            val s = prefs.getString("completions_json", null) ?: return emptyList()
            val arr = JSONArray(s)
            return (0 until arr.length()).map {
                // A missing gestureId becomes an empty string, while a missing at throws.
                arr.getJSONObject(it).let { o -> Completion(o.getLong("at"), o.optString("gestureId")) }
            }
        }
        set(value) {
            val arr = JSONArray()
            // Writes at and gestureId, the same keys the getter parses.
            value.forEach { c -> arr.put(JSONObject().put("at", c.at).put("gestureId", c.gestureId)) }
            prefs.edit().putString("completions_json", arr.toString()).apply()
        }

    /**
     * Appends to the end, so completions stay oldest first, unlike addNote, which puts the newest
     * first.
     */
    fun addCompletion(gestureId: String) {
        // The timestamp comes from the wall clock at the moment of the call.
        completions = completions + Completion(System.currentTimeMillis(), gestureId)
    }

    /**
     * Only the three browser entries pass the extra true argument.
     */
    companion object {
        /** Apps that can be selected, including common browsers. */
        val TARGET_APPS = listOf(
            TargetApp("Instagram", "com.instagram.android", "◎"),
            TargetApp("TikTok", "com.zhiliaoapp.musically", "♪"),
            TargetApp("YouTube", "com.google.android.youtube", "▶"),
            TargetApp("Reddit", "com.reddit.frontpage", "●"),
            TargetApp("Facebook", "com.facebook.katana", "f"),
            TargetApp("X", "com.twitter.android", "✕"),
            TargetApp("Snapchat", "com.snapchat.android", "◌"),
            TargetApp("Threads", "com.instagram.barcelona", "@"),
            TargetApp("Pinterest", "com.pinterest", "P"),
            TargetApp("LinkedIn", "com.linkedin.android", "in"),
            TargetApp("Chrome", "com.android.chrome", "◐", true),
            TargetApp("Samsung Internet", "com.sec.android.app.sbrowser", "◑", true),
            TargetApp("Firefox", "org.mozilla.firefox", "◒", true),
        )
    }
}
