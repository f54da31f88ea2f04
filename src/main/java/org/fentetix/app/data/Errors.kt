/*
 * Maps a failed request's status, network flag and server message to an ErrorKind and to user
 * text, and turns save outcomes into short notes. text calls kind for 409, so both treat a
 * conflict mentioning busy as a delivery problem.
 */
package org.fentetix.app.data

object Errors {
    const val UNREACHABLE = "The server cannot be reached. Check the network and try again."

    /**
     * Network failure is checked first, so the status is ignored then; a 409 without busy falls to
     * SOFT.
     */
    fun kind(status: Int, network: Boolean, message: String = ""): ErrorKind = when {
        network -> ErrorKind.DELIVERY
        status == 401 -> ErrorKind.SIGNED_OUT
        status == 426 -> ErrorKind.UPDATE
        status >= 500 || status == 408 || status == 429 -> ErrorKind.DELIVERY
        status == 409 && message.contains("busy", ignoreCase = true) -> ErrorKind.DELIVERY
        else -> ErrorKind.SOFT
    }

    /**
     * Fixed texts beat the server's message for 429, 408, busy 409 and any status of 500 or more;
     * for example, 503 gives "error 503".
     */
    fun text(status: Int, network: Boolean, serverMessage: String?): String = when {
        network -> UNREACHABLE
        status == 429 -> "Too many requests right now. Try again in a minute."
        status == 408 -> "The server took too long to answer. Try again."
        status == 409 && kind(status, false, serverMessage.orEmpty()) == ErrorKind.DELIVERY ->
            "The chat is still busy with your previous request. Try again in a moment."
        status >= 500 ->
            "The server had a problem (error $status). Your request was not processed; try again."
        !serverMessage.isNullOrBlank() -> serverMessage
        else -> "Request failed ($status)"
    }

    /**
     * For example, "refused" with "limit" gives "Not saved · limit reached", and an unknown reason
     * gives just "Not saved".
     */
    fun outcomeNote(outcome: String?, reason: String?): String? = when (outcome) {
        "refused" -> "Not saved" + (reasonText(reason)?.let { " \u00b7 " + it } ?: "")
        "partial" -> "Partly saved" + (reasonText(reason)?.let { " \u00b7 " + it } ?: "")
        "cancelled" -> "Cancelled \u00b7 nothing saved"
        else -> null
    }

    private fun reasonText(reason: String?): String? = when (reason) {
        "private" -> "private record"
        "permission" -> "no permission"
        "not_found" -> "not found"
        "invalid" -> "not valid"
        "limit" -> "limit reached"
        else -> null
    }
}
