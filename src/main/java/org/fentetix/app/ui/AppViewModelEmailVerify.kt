package org.fentetix.app.ui

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.fentetix.app.data.ApiException
import org.fentetix.app.data.EmailChange
import org.fentetix.app.data.Session
import org.fentetix.app.data.obj

/// Confirms the code and adopts the new address. A failure whose status
/// ends the request also clears the pending change.
internal suspend fun AppViewModel.emailVerify(session: Session, code: String, pendingEmail: String) {
    try {
        // emailRequest is the id saved when the start step reported that a code was sent.
        val r = session.api("/account/email/verify", "POST", EmailChange.verifyBody(emailRequest, code)).data.obj()
        // Returning here still runs the finally block, so emailBusy is reset. The pending change
        // stays, so the user can retry.
        val adopted = EmailChange.verifiedEmail(r, pendingEmail) ?: run {
            emailError = "The email could not be changed. Try again."
            return
        }
        accountEmail = adopted
        accountEmailVerified = true
        // Keep the session's user record in step with the new address.
        session.user?.let { u ->
            session.user = JsonObject(u + mapOf("email" to JsonPrimitive(adopted), "email_verified" to JsonPrimitive(true)))
        }
        emailPending = null
        emailRequest = null
        emailMessage = EmailChange.done(adopted)
    } catch (e: Exception) {
        emailFailed(e)
        // Only an ApiException whose status ends the request clears the pending change. Other
        // failures keep it, so the same code can be tried again.
        if ((e as? ApiException)?.let { EmailChange.endsRequest(it.status) } == true) {
            emailPending = null
            emailRequest = null
            emailMessage = null
        }
    } finally {
        emailBusy = false
    }
}
