package org.fentetix.app.ui

import org.fentetix.app.data.Session
import org.fentetix.app.data.bool
import org.fentetix.app.data.o
import org.fentetix.app.data.obj
import org.fentetix.app.data.s

/**
 * Load the current user's email and whether it is verified from `/account/me`.
 */
internal suspend fun AppViewModel.openChangeEmail(session: Session) {
    try {
        // If the response has no data or no user object, return and leave the current values
        // untouched.
        val json = session.api("/account/me").data.obj()?.o("user") ?: return
        accountEmail = json.s("email")
        accountEmailVerified = json["email_verified"].bool()
    } catch (e: Exception) {
        // Leave whatever the screen already showed.
    }
}
