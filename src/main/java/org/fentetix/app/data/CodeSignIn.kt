package org.fentetix.app.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sign-in by a one-time code: the identifier's own shape decides the channel,
 * email or a WhatsApp mobile. Pure rules only.
 */
object CodeSignIn {
    /** Appended to the success text on a test-mode server, where no real code is sent. */
    const val TEST_MODE_HINT = "Test server: no code is sent. Use the test code from the server's owner."

    enum class Channel { EMAIL, MOBILE }

    /** The channel the identifier itself implies, or `null` while it matches neither shape. */
    fun channel(id: String): Channel? = when {
        // Email is tested first, so an id that passes both checks is treated as email.
        LoginId.isEmail(id) -> Channel.EMAIL
        LoginId.isMobile(id) -> Channel.MOBILE
        else -> null
    }

    /** Code length bounds per channel: 4-8 digits for a mobile, exactly 6 for email. */
    fun minDigits(c: Channel): Int = if (c == Channel.MOBILE) 4 else 6
    /**
     * clean and ready share these bounds: a mobile entry of "12345678901" is cut to "12345678",
     * and an email code needs exactly six digits.
     */
    fun maxDigits(c: Channel): Int = if (c == Channel.MOBILE) 8 else 6

    /** Cap the code field to its channel's maximum: digits only, truncated. */
    fun clean(input: String, c: Channel): String =
        input.filter { it in '0'..'9' }.take(maxDigits(c))

    /** Enable "Use this code" once typed digits fit the rule. */
    fun ready(code: String, c: Channel): Boolean =
        code.all { it in '0'..'9' } && code.length in minDigits(c)..maxDigits(c)

    fun codeLabel(c: Channel): String =
        if (c == Channel.MOBILE) "Code (4-8 digits)" else "6-digit code"

    fun sendLabel(c: Channel): String =
        if (c == Channel.MOBILE) "Send me a sign-in code on WhatsApp instead"
        else "Email me a sign-in code instead"

    fun captchaFirst(c: Channel): String =
        if (c == Channel.MOBILE) "Type the captcha first to get a code on WhatsApp."
        else "Type the captcha first to get a code by email."

    /** The send body: the id under its channel's key, plus the captcha answer and its random. */
    fun sendBody(id: String, c: Channel, captcha: String, captchaRandom: String): JsonObject =
        buildJsonObject {
            // The key follows the channel. The id and captcha are trimmed, but captcha_random is
            // sent unchanged.
            put(if (c == Channel.MOBILE) "mobile" else "email", id.trim())
            put("captcha", captcha.trim())
            put("captcha_random", captchaRandom)
        }

    /** The confirmation line after a successful send: the server's message when
     *  it sent one, else a channel-fitting default, plus the test-mode notice
     *  when [testMode] is set. */
    fun sentNotice(message: String?, testMode: Boolean, c: Channel): String {
        // A blank or whitespace-only server message counts as absent, so the channel default is
        // shown instead.
        val base = message.takeUnless { it.isNullOrBlank() } ?: if (c == Channel.MOBILE)
            "If this number is verified on an account, a code is on its way on WhatsApp. It expires in 10 minutes."
        else "Check your email for a 6-digit code."
        return if (testMode) "$base\n\n$TEST_MODE_HINT" else base
    }

    /** For 409, 410, 429 and 503 the server's own message is shown when it sent one;
     *  everything else defers to the shared [Errors.text] table. */
    fun errorText(status: Int, network: Boolean, serverMessage: String?): String {
        // Network failures never use the server text here. For these four statuses, a non-blank
        // server message replaces the shared table entry.
        if (!network && status in setOf(409, 410, 429, 503) && !serverMessage.isNullOrBlank()) {
            return serverMessage
        }
        return Errors.text(status, network, serverMessage)
    }

    /** The statuses that close the code request. */
    fun endsRequest(status: Int): Boolean = status == 410 || status == 429
}
