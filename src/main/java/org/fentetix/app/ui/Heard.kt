package org.fentetix.app.ui

/** One heard item: its id, its text and its status. */
data class Heard(
    val id: String,
    val text: String,
    val status: String,
)
