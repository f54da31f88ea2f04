package org.fentetix.app.data

/** HTTP or transport failure. */
class ApiException(
    val status: Int,
    message: String,
    /** True when the request never got an HTTP response. */
    val network: Boolean = false,
    /** Update link reported by the server, if any. */
    val updateUrl: String? = null,
    /** Message supplied by the server, if any. */
    val serverMessage: String? = null,
) : Exception(message) {

    /**
     * Recomputed on every read; a null message is classified as an empty one.
     */
    val kind: ErrorKind
        get() = Errors.kind(status, network, message.orEmpty())

    val delivery: Boolean
        get() = kind == ErrorKind.DELIVERY
}
