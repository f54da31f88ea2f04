package org.fentetix.app.ui

import org.fentetix.app.data.ApiException
import org.fentetix.app.data.ErrorKind
import org.fentetix.app.data.SessionEnded

/** Runs [block], routing session-ended vs soft/other errors to UI state. */
private suspend fun ChatController.guard(block: suspend () -> Unit) {
    try {
        block()
    } catch (_: SessionEnded) {
        close()
        ended()
    } catch (e: ApiException) {
        // SOFT errors surface as a notice; every other kind is shown as an error.
        if (e.kind == ErrorKind.SOFT) setNotice(e.message) else setError(e.message)
    } catch (e: Exception) {
        // A null exception message falls back to fixed text.
        setError(e.message ?: "Something went wrong")
    }
}
