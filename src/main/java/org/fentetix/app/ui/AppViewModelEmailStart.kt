package org.fentetix.app.ui

import org.fentetix.app.data.EmailChange
import org.fentetix.app.data.EmailChange.Started
import org.fentetix.app.data.Session
import org.fentetix.app.data.obj

/// Starts an email change on the server. The answer either reports the
/// address as already verified or says a code was sent for it.
internal suspend fun AppViewModel.emailStart(session: Session, email: String) {
    try {
        val r = session.api("/account/email/start", "POST", EmailChange.startBody(email)).data.obj()
        // The answer is one of two cases. Only CodeSent stores a request id for the later verify
        // step.
        when (val d = EmailChange.parseStart(r, email)) {
            is Started.AlreadyVerified -> { accountEmail = d.email; accountEmailVerified = true; emailMessage = d.message }
            is Started.CodeSent -> { emailPending = d.email; emailRequest = d.requestId; emailMessage = d.message }
        }
    } catch (e: Exception) {
        // Every failure, including a bad answer, goes to emailFailed. The finally block still
        // clears emailBusy.
        emailFailed(e)
    } finally {
        emailBusy = false
    }
}
