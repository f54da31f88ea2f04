package org.fentetix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.fentetix.app.data.ApiException
import org.fentetix.app.data.DateOfBirth
import org.fentetix.app.data.Session
import org.fentetix.app.data.SessionEnded

/** Drives the date-of-birth dialog. [start] asks the server whether a date of birth is still needed
 *  and opens the dialog if so; [save] posts the entered value, keeping it in [sent] and any failure
 *  in [error]; [skip] just closes the dialog. An ended session closes it and calls [ended]. */
class DobController(
    private val scope: CoroutineScope,
    private val session: Session,
    private val ended: () -> Unit,
) {
    private var job: Job? = null

    /** Whether the dialog is shown; stays closed until [start] learns a date of birth is needed. */
    var open by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var sent by mutableStateOf<String?>(null)
        private set

    fun start() {
        job = scope.launch {
            open = try {
                DateOfBirth.need(session.api("/account/dob").data)
            } catch (e: SessionEnded) {
                ended()
                false
            } catch (_: Exception) {
                // An unreachable server is no answer: the dialog stays closed.
                false
            }
        }
    }

    fun save(dob: String) {
        // A tap while a save is running is dropped, so at most one POST from this controller is in
        // flight.
        if (busy) return
        busy = true
        error = null
        // Set before the request and kept even if it fails, so it holds the last value tried.
        sent = dob
        scope.launch {
            try {
                session.api("/account/dob", "POST", DateOfBirth.body(dob))
                open = false
            } catch (e: SessionEnded) {
                // The dialog closes before the ended callback runs.
                open = false
                ended()
            } catch (e: ApiException) {
                // Prefers the server's wording, then the exception text, then a fixed fallback.
                error = e.serverMessage ?: e.message ?: "The date of birth could not be saved. Try again."
            } catch (e: Exception) {
                error = e.message ?: "The date of birth could not be saved. Try again."
            } finally {
                // Cleared on every outcome, so a failed save can be tried again.
                busy = false
            }
        }
    }

    fun skip() {
        open = false
    }

    /** Cancels the check started by [start]; a save already under way is not cancelled. */
    fun close() {
        job?.cancel()
    }
}
