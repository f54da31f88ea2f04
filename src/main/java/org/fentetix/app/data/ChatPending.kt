package org.fentetix.app.data

/**
 * Logic behind the chat's pending-bubble behaviour.
 */
object ChatPending {

    /** Bubble status while a send is in flight. */
    const val SENDING = "Sending…"
    /** Bubble status once a send has stalled. */
    const val NOT_SENT = "Not sent"
    /** After this long a still-pending turn is marked [NOT_SENT]. */
    const val NOT_SENT_AFTER_MS = 30_000L

    /**
     * Lowercases and turns each run of non-letter, non-digit characters into one space, e.g. "Hi,
     * there!" becomes "hi there".
     */
    fun normalize(text: String): String =
        text.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    /**
     * A stored chat turn; a user turn may carry the `requestId` of the call
     * that sent it.
     */
    data class Stored(
        val key: String,
        val user: Boolean,
        val requestId: String?,
        val text: String,
        val interactionId: String,
    )

    /** Resolve the stored turn for a pending call by requestId (definitive),
     *  falling back to a text match among unclaimed turns. */
    fun storedFor(requestId: String?, text: String, knownKeys: Set<String>, stored: List<Stored>): Stored? =
        stored.firstOrNull { it.user && requestId != null && it.requestId == requestId }
            ?: stored.lastOrNull {
                // Takes the latest match, skips turns already in knownKeys, and never matches text
                // that normalizes to empty, such as punctuation only.
                it.user && it.key !in knownKeys && normalize(it.text) == normalize(text) && normalize(text).isNotEmpty()
            }

    /** A pending turn is done once it is stored; while still busy, only once a
     *  non-user turn with the same interaction id has arrived as well. */
    fun done(requestId: String?, text: String, knownKeys: Set<String>, stored: List<Stored>, busy: Boolean): Boolean {
        val s = storedFor(requestId, text, knownKeys, stored) ?: return false
        // When not busy, being stored is enough.
        if (!busy) return true
        // An empty interaction id never counts as a match.
        return stored.any { !it.user && it.interactionId.isNotEmpty() && it.interactionId == s.interactionId }
    }

    /** Should this bubble flip from [SENDING] to [NOT_SENT]? */
    fun stale(status: String, since: Long, now: Long): Boolean =
        status == SENDING && now - since >= NOT_SENT_AFTER_MS
}
