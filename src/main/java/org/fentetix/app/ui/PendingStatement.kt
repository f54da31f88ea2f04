package org.fentetix.app.ui

/** State of a statement that has been submitted and is still pending. */
data class PendingStatement(
    val utteranceId: String,
    val text: String,
    val status: String,
    val requestId: String? = null,
    val interactionId: String? = null,
    val since: Long = System.currentTimeMillis(),
    // Object keys already known when this statement was recorded.
    val knownKeys: Set<String> = emptySet(),
    // True when the statement was typed rather than spoken.
    val typed: Boolean = false,
)
