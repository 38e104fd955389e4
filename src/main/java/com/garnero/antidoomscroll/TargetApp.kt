package com.garnero.antidoomscroll

/** An app that can be chosen on the setup screen; the glyph stands in for its icon when it isn't installed. */
data class TargetApp(val label: String, val pkg: String, val glyph: String, val isBrowser: Boolean = false)
