package com.garnero.antidoomscroll

/** A Note is the user's own words. */
data class Note(val createdAt: Long, val gestureId: String, val text: String)
