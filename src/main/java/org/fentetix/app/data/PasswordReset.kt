package org.fentetix.app.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// The reset-code sign-in pieces: resetting uses the SAME code-signin inputs
// as a first-visit welcome — these just build reset-flavored inputs to them.
object PasswordReset {
    const val MIN = 8
    const val MAX = 72

    // The code send body + purpose:"reset".
    fun sendBody(id: String, c: CodeSignIn.Channel, captcha: String, captchaRandom: String): JsonObject =
        buildJsonObject {
            // Copies the welcome send body, then sets purpose last so it overrides any purpose key
            // already there.
            CodeSignIn.sendBody(id, c, captcha, captchaRandom).forEach { (k, v) -> put(k, v) }
            put("purpose", "reset")
        }

    // Inline new-password problem, or null. Empty = untouched (no error).
    fun problem(password: String, repeat: String): String? = when {
        // An empty password shows no error while untouched; passwordOk still rejects it.
        password.isNotEmpty() && password.length < MIN -> "The new password needs at least $MIN characters."
        password.length > MAX -> "The new password needs at most $MAX characters."
        // Mismatch is reported only once repeat is typed, and only when no length message applies.
        repeat.isNotEmpty() && repeat != password -> "The two passwords do not match."
        else -> null
    }

    /**
     * Inclusive bounds: 8 and 72 characters pass, 7 and 73 fail.
     */
    fun passwordOk(password: String, repeat: String): Boolean =
        password.length in MIN..MAX && repeat == password

    // Same gating as the welcome code sign-in, plus a shape-valid new password.
    fun ready(code: String, c: CodeSignIn.Channel, password: String, repeat: String): Boolean =
        CodeSignIn.ready(code, c) && passwordOk(password, repeat)
}
