package org.fentetix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.fentetix.app.data.ApiException
import org.fentetix.app.data.Question
import org.fentetix.app.data.Questions
import org.fentetix.app.data.Session
import org.fentetix.app.data.SessionEnded

/**
 * Fetches the open questions and shows them in a modal.
 *
 * The poll asks a bounded number of times: it opens on a question, stops on an
 * error or when the server reports no running check, and asks again after 5 s
 * while the server reports the check as still running ([Questions] `checking`).
 * It does not run while the modal is open or after "Later" ([skipped]).
 */
class QuestionsController(
    private val scope: CoroutineScope,
    private val session: Session,
    private val ended: () -> Unit,
) {
    var questions by mutableStateOf<List<Question>>(emptyList())
        private set
    var open by mutableStateOf(false)
        private set
    var busy by mutableStateOf<String?>(null)
        private set

    /** A failure of the answering, shown in the modal. */
    var error by mutableStateOf<String?>(null)

    /** The confirmation of the sent answer, shown in the modal. */
    var sent by mutableStateOf<String?>(null)
        private set

    /** The running attempt of [load]. */
    private var job: Job? = null

    /** "Later" held — the poll stops until [resumed]. */
    private var skipped = false

    /**
     * Waits 1.5 s before the first ask.
     */
    fun start() = load(1500)

    fun resumed() {
        skipped = false
        // An open modal would end the poll at once, so none is started then.
        if (!open) load(0)
    }

    private fun load(delayMs: Long) {
        // Cancels an earlier attempt so only one poll runs and its count of four starts again.
        job?.cancel()
        job = scope.launch {
            delay(delayMs)
            // At most 4 asks, with a 5 s wait after each: about 20 s beyond the start delay.
            var left = 4
            while (left-- > 0) {
                // Checked before every ask, so "Later" or an opened modal ends the poll between
                // waits.
                if (skipped || open) return@launch
                val page = try {
                    Questions.parse(session.api("/questions?shown=1").data)
                } catch (e: SessionEnded) {
                    return@launch ended()
                } catch (_: Exception) {
                    return@launch // any other failure ends the poll
                }
                if (page.questions.isNotEmpty()) {
                    questions = page.questions
                    open = true
                    error = null
                    sent = null
                    return@launch
                }
                if (!page.checking) return@launch // no check running, and there is no question
                delay(5_000) // the check is still running — ask again
            }
        }
    }

    fun answer(q: Question, text: String) {
        val meaning = text.trim()
        // Blank answers are dropped, and busy lets only one answer be in flight across all
        // questions.
        if (meaning.isEmpty() || busy != null) return
        // Holds the id of the question being sent.
        busy = q.id
        error = null
        scope.launch {
            try {
                session.api(
                    "/questions/${q.id}/answer", "POST",
                    buildJsonObject { put("answer", meaning) },
                )
                questions = questions.filterNot { it.id == q.id }
                sent = "Sent to the chat (\"Questions\"); it is saved like any statement."
                if (questions.isEmpty()) {
                    // Lets the confirmation be read before the emptied modal closes.
                    delay(1800)
                    open = false
                }
            } catch (e: SessionEnded) {
                ended()
            } catch (e: ApiException) {
                error = e.message
            } catch (e: Exception) {
                error = e.message ?: "The answer could not be sent"
            } finally {
                // Cleared on success and on every failure, so the next answer can be sent.
                busy = null
            }
        }
    }

    fun remove(q: Question) {
        scope.launch {
            try {
                session.api("/questions/${q.id}/remove", "POST")
            } catch (e: SessionEnded) {
                // An ended session leaves the list as it is.
                return@launch ended()
            } catch (_: Exception) {
                // A failed removal is ignored; the question leaves the display anyway.
            }
            questions = questions.filterNot { it.id == q.id }
            if (questions.isEmpty()) open = false
        }
    }

    /** "Later" — closes the modal and stops the poll. */
    fun later() {
        open = false
        skipped = true
    }

    /** Cancels a running attempt. */
    fun close() {
        // Only the poll is cancelled; answers and removals already launched keep running.
        job?.cancel()
    }
}
