/*
 * Classifies trimmed login text as an email address or a mobile number.
 */
package org.fentetix.app.data

import kotlin.text.Regex

object LoginId {
    private val email = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$")
    private val mobile = Regex("^\\+?[\\d\\s().-]+$")
    fun isEmail(text: String): Boolean = email.matches(text.trim())
    fun isMobile(text: String): Boolean {
        val t = text.trim()
        // Excluding '@' keeps emails out; the digit count must be 7..15, e.g. "+1 555-123-4567"
        // has 11.
        return !t.contains('@') && mobile.matches(t) && t.count(Char::isDigit) in 7..15
    }
}
