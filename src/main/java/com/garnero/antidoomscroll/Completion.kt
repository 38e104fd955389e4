package com.garnero.antidoomscroll

/** One completed pause. */
data class Completion(val at: Long, val gestureId: String)
