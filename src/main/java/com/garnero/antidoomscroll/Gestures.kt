/*
 * Reads a JSON array of gesture records from the app's assets into Gesture values, then narrows a
 * list of them to the ones that suit a feeling and a place. Call load first. options only filters
 * the list it is handed and keeps no state between calls.
 */
package com.garnero.antidoomscroll

import android.content.Context
import org.json.JSONArray

object Gestures {

    fun load(context: Context): List<Gesture> {
        // The use call closes the reader even when reading fails. A missing asset or malformed
        // JSON surfaces as an exception to the caller.
        val json = context.assets.open("gestures.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(json)
        val out = ArrayList<Gesture>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Any missing required key makes getString throw and aborts the whole load. An absent
            // or empty caveat becomes null instead.
            out.add(
                Gesture(
                    id = o.getString("id"),
                    text = o.getString("text"),
                    context = o.getString("context"),
                    fits = o.getJSONArray("fits").let { a -> (0 until a.length()).map { a.getString(it) } },
                    evidence = o.getJSONArray("evidence").let { a -> (0 until a.length()).map { a.getString(it) } },
                    strength = o.getString("strength"),
                    why = o.getString("why"),
                    caveat = o.optString("caveat").ifEmpty { null }
                )
            )
        }
        return out
    }

    /** Gestures matching a feeling-chip + context. `any` context always matches. */
    fun options(all: List<Gesture>, feeling: String?, context: String, excludeId: String? = null): List<Gesture> {
        // The gesture with excludeId is dropped before either filter. A null excludeId never
        // equals a String id, so nothing is dropped.
        val ctxMatch = all.filter {
            it.id != excludeId && (it.context == "any" || it.context == context)
        }
        val fitMatch = ctxMatch.filter { feeling == null || it.fits.contains(feeling) }
        // If nothing fits the feeling, it falls back to every context match rather than returning
        // empty. For example, a feeling no gesture lists still yields all gestures for that
        // context.
        return if (fitMatch.isNotEmpty()) fitMatch else ctxMatch
    }
}
