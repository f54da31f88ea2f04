/*
 * Supports a two-step email change: startBody and verifyBody build the JSON request bodies, while
 * parseStart and verifiedEmail read the server's replies. A caller passes the requestId from a
 * CodeSent result back into verifyBody.
 */
package org.fentetix.app.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object EmailChange {

    fun valid(email: String): Boolean = LoginId.isEmail(email)

    fun startBody(email: String) = buildJsonObject { put("email", email.trim()) }

    /**
     * request_id is left out when it is null or blank, so the body then holds only the trimmed
     * code.
     */
    fun verifyBody(requestId: String?, code: String) = buildJsonObject {
        if (!requestId.isNullOrBlank()) put("request_id", requestId)
        put("code", code.trim())
    }

    sealed class Started {
        data class CodeSent(val requestId: String?, val email: String, val message: String) : Started()
        data class AlreadyVerified(val email: String, val message: String) : Started()
    }

    fun parseStart(data: JsonObject?, typed: String): Started {
        val address = data?.s("email")?.takeIf { it.isNotBlank() } ?: typed.trim()
        val advice = data?.s("message")?.takeIf { it.isNotBlank() }

        return if (data?.get("verified").bool() == true)
            Started.AlreadyVerified(address, advice ?: "$address is already your verified email.")
        else
            Started.CodeSent(
                requestId = data?.s("request_id"),
                email = address,
                message = advice ?: "We sent a 6-digit code to $address. It expires in 10 minutes.",
            )
    }

    /**
     * Returns null unless the reply is marked verified.
     */
    fun verifiedEmail(data: JsonObject?, fallback: String): String? =
        if (data?.get("verified").bool() == true)
            data?.s("email")?.takeIf { it.isNotBlank() } ?: fallback.trim()
        else
            null

    fun endsRequest(status: Int) = status == 409 || status == 410 || status == 429

    fun done(email: String) = "Your account email is now $email."
}
