package org.fentetix.app.data

// Message item with read state and recipient/read-by counts.
data class MessageItem(
    val id: String,
    val at: String,
    val from: Person,
    val to: Person,
    val text: String,
    val read: Boolean,
    val incoming: Boolean,
    val alert: Boolean,
    val group: String?,
    val about: Person?,
    val recipients: Int?,
    val readCount: Int?,
    val link: String? = null,
    val type: String? = null,
) {
    // Sent-message status line, shown only for messages you sent (null for received).
    val sentStatus: String?
        get() = when {
            incoming -> null
            // A missing readCount shows as 0, for example "Read by 0 of 5".
            recipients != null -> "Read by ${readCount ?: 0} of $recipients"
            else -> if (read) "Read" else "Not read yet"
        }
}
