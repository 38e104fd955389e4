package com.garnero.antidoomscroll

/**
 * A Gesture is one specific thing to do.
 * Loaded from assets/gestures.json.
 */
data class Gesture(
    val id: String,
    val text: String,
    val context: String,            // where it can be done; "any" matches every context
    val fits: List<String>,         // which feeling-chips this gesture belongs to
    val evidence: List<String>,
    val strength: String,
    val why: String,
    val caveat: String?
)
