/*
 * Holds the account-deletion rules. ready() gates submission on a known reason code, a note when
 * the reason is "other", the note length cap and the typed confirm word; body() then builds the
 * JSON request from the same three inputs.
 */
package org.fentetix.app.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Account deletion — pure policy: reason list, the type-DELETE gate,
 * request shape, and copy.
 */
object AccountDelete {
    const val CONFIRM_WORD = "DELETE"
    const val NOTE_LIMIT = 1000

    data class Reason(val code: String, val label: String)

    val reasons = listOf(
        Reason("not_useful", "Not useful for me"),
        Reason("privacy", "Privacy concerns"),
        Reason("too_many_messages", "Too many messages or alerts"),
        Reason("other_account", "I have another account"),
        Reason("mistake", "Created by mistake"),
        Reason("other", "Other"),
    )

    /** "other" requires a non-empty note; note capped at NOTE_LIMIT; confirm must be DELETE. */
    fun ready(reason: String?, note: String, confirm: String): Boolean {
        /**
         * A null reason, or one matching no code in reasons, fails; labels are never accepted
         * here.
         */
        if (reason == null || reasons.none { it.code == reason }) return false
        if (reason == "other" && note.isBlank()) return false
        if (note.length > NOTE_LIMIT) return false
        /**
         * Only surrounding spaces are ignored, so " DELETE " passes and "delete" fails.
         */
        return confirm.trim() == CONFIRM_WORD
    }

    fun body(reason: String, note: String, confirm: String) = buildJsonObject {
        put("reason", reason)
        put("note", note.trim())
        put("confirm", confirm.trim())
    }

    /**
     * Only "other" gets the required-note prompt, matching the rule in ready().
     */
    fun noteLabel(reason: String?) =
        if (reason == "other") "Please tell us the reason" else "Anything else? (optional)"
}
