/*
 * Holds one media item's id, source, optional number and thumbnail, compared by value.
 */
package org.fentetix.app.ui

data class ChatMedia(
    val id: String, val n: Int?, val src: String, val thumb: String?,
)
