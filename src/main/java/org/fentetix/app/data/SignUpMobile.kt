package org.fentetix.app.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Shared rules for verifying the mobile number during sign-up: the
 * mobile_code offer from the start response, how to describe where it
 * was delivered, and whether the user has chosen to verify the mobile
 * later. If the API returns no mobile_code at all, there is nothing to
 * verify and the step is skipped.
 */
object SignUpMobile {
    const val LATER = "Verify my mobile later"

    /** What the start response returned for the mobile half of the code. */
    data class Offer(val sent: Boolean, val via: String, val masked: String, val message: String)

    data class State(val offer: Offer? = null, val later: Boolean = false) {
        val fieldShown: Boolean get() = offer?.sent == true && !later
        val notice: String? get() = offer?.message?.takeIf { it.isNotBlank() }
    }

    /** `null` when the API offered no mobile code to verify at all. */
    fun parse(data: JsonObject?): Offer? {
        val obj = data ?: return null
        if (!obj.containsKey("mobile_code")) return null
        val sent = obj["mobile_code"].bool() == true
        val via = obj.s("mobile_via")?.ifBlank { null }
            ?: if (obj["test_mode"].bool() == true) "test" else "whatsapp"
        val message = obj.s("mobile_message")?.ifBlank { null }
            ?: if (sent) "We sent a code to your mobile." else
                "No code could be sent to your mobile; verify it later in your profile."
        return Offer(sent, via, obj.s("mobile") ?: "", message)
    }

    fun afterStart(data: JsonObject?): State = State(parse(data), false)

    fun afterResend(previous: State, data: JsonObject?): State {
        val offer = parse(data) ?: return previous
        return State(offer, offer.sent.not() || previous.later)
    }

    fun label(via: String): String = when (via) {
        "sms" -> "Code sent to your mobile by SMS"
        "test" -> "Mobile code"
        else -> "Code sent to your mobile on WhatsApp"
    }

    fun clean(input: String): String = CodeSignIn.clean(input, CodeSignIn.Channel.MOBILE)
    fun ready(code: String): Boolean = CodeSignIn.ready(code, CodeSignIn.Channel.MOBILE)

    fun mobileOk(text: String): Boolean = text.isBlank() || LoginId.isMobile(text)
    fun mobileProblem(text: String): String? =
        if (mobileOk(text)) null
        else "Enter a mobile number with 7-15 digits (country code allowed)"

    fun canVerify(emailCode: String, mobileCode: String, state: State): Boolean =
        CodeSignIn.ready(emailCode, CodeSignIn.Channel.EMAIL) &&
            (!state.fieldShown || ready(mobileCode))

    /**
     * The verify request body. `mobile_code` is only included while the
     * mobile field is shown and a code was entered.
     */
    fun verifyBody(
        registrationId: String,
        code: String,
        deviceName: String,
        mobileCode: String,
        state: State,
    ): JsonObject = buildJsonObject {
        put("registration_id", registrationId)
        put("code", code.trim())
        put("device_name", deviceName)
        if (state.fieldShown && mobileCode.isNotBlank()) put("mobile_code", mobileCode.trim())
    }
}
