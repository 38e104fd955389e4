package com.garnero.antidoomscroll

import org.junit.Assert.assertEquals
import org.junit.Test

class GesturesTest {

    private fun gesture(id: String, context: String, vararg fits: String) =
        Gesture(id, id, context, fits.toList(), emptyList(), "", "", null)

    private val all = listOf(gesture("home", "home", "bored"), gesture("out", "out", "bored"), gesture("any", "any", "lonely"))

    private fun ids(feeling: String?, place: String, excludeId: String? = null) =
        Gestures.options(all, feeling, place, excludeId).map { it.id }

    @Test
    fun optionsMatchThePlaceThenTheFeeling() {
        assertEquals(listOf("home", "any"), ids(null, "home"))
        assertEquals(listOf("any"), ids("lonely", "out"))
        // Nothing fits: every gesture for the place.
        assertEquals(listOf("out", "any"), ids("tired", "out"))
        assertEquals(listOf("out"), ids("lonely", "out", excludeId = "any"))
        assertEquals(emptyList<String>(), Gestures.options(all.take(1), "bored", "home", excludeId = "home"))
    }
}
