package org.fentetix.app.ui

import org.fentetix.app.data.PersonCard

/** A conversation turn, identified by its key. */
data class ChatMessage(
    val key: String,
    val user: Boolean,
    val text: String,
    val interactionId: String,
    val failed: Boolean = false,
    val actionId: String? = null,     // present => an action entry
    val execution: Boolean = false,   // a task execution
    val requestId: String? = null,
    val media: ChatMedia? = null,
    val outcome: String? = null,
    val reason: String? = null,
    /** Person cards shown with this turn. */
    val cards: List<PersonCard> = emptyList(),
)
