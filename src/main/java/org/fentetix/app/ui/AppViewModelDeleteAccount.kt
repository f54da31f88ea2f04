package org.fentetix.app.ui

import org.fentetix.app.data.AccountDelete
import org.fentetix.app.data.Profile
import org.fentetix.app.data.Session
import org.fentetix.app.data.SessionEnded

// Deletes the account on its server. The Person record stays in the
// graph; only the account goes. Afterwards the profile is forgotten
// here and the app returns home.
internal suspend fun AppViewModel.deleteAccount(
    session: Session,
    reason: String,
    note: String,
    confirm: String,
    profile: Profile,
    onError: (String) -> Unit,
) {
    try {
        session.api("/account/delete", "POST", AccountDelete.body(reason, note, confirm))
        // Forget the deleted profile's login and the profile itself.
        store.setRefreshToken(profile.id, null)
        store.lastProfile = null
        leaveMain()
        // The filtered list is saved right away, so the deleted profile does not come back on the
        // next load.
        profiles = profiles.filterNot { it.id == profile.id }
        store.save(profiles)
        tab = Tab.Chat
        home()
        info = "Your account on ${profile.name} was deleted. Your Person record stays in the graph without an account."
    } catch (_: SessionEnded) {
        // This handler is checked before the general one, so an ended session gets its own prompt.
        onError("Your session has ended. Sign in again, then delete the account.")
    } catch (e: Exception) {
        onError(e.message ?: "The account could not be deleted. Try again.")
    } finally {
        deleting = false
    }
}
