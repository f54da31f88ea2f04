package org.fentetix.app.ui

import kotlinx.serialization.json.JsonObject
import org.fentetix.app.data.ApiException
import org.fentetix.app.data.AppLog
import org.fentetix.app.data.Http
import org.fentetix.app.data.Links
import org.fentetix.app.data.Profile
import org.fentetix.app.data.Session
import org.fentetix.app.data.obj
import org.fentetix.app.data.s

// -------- profiles --------

/**
 * Connect to a profile: re-check the server's manifest, refresh the stored profile from it,
 * then restore the saved session — or send the user to sign in again.
 */
internal suspend fun AppViewModel.connect(profile: Profile) {
    try {
        var p = profile
        // A manifest that cannot be fetched is skipped, unless the failure is a
        // network error, which propagates.
        val manifest: JsonObject? = try {
            Http.call(profile.apiUrl + "/app/manifest").data.obj()
        } catch (e: ApiException) {
            if (e.network) throw e
            null
        }
        if (manifest != null) {
            // The same address now serves a different deployment. Stop here, before the stored
            // profile is overwritten.
            if (manifest.s("deployment_id") != profile.deploymentId) {
                throw ApiException(0, "This address now belongs to a different server. " +
                    "Remove the profile and scan its code again.")
            }
            val checked = Links.checkManifest(manifest, profile.apiUrl + "/app/manifest", debug, version)
            if (checked.needsUpdate) {
                update = AppViewModel.UpdateNeeded(checked.problems.joinToString(" "), checked.updateUrl)
                // This returns without touching the session. Leaving the loading screen keeps
                // startup from hanging there.
                if (screen == Screen.Loading) home()
                return
            }
            if (checked.problems.isNotEmpty()) throw ApiException(0, checked.problems.joinToString(" "))
            val server = Profile.fromManifest(profile.id, manifest, null)
            // Server fields come from the manifest, while the user fields and added come from the
            // stored profile.
            p = server.copy(userId = profile.userId, userName = profile.userName, username = profile.username, added = profile.added)
            replaceProfile(p)
        }
        // This uses the refreshed profile when the manifest was read, and the stored one
        // otherwise.
        val session = Session(store, p)
        if (session.refresh()) {
            session.user?.let {
                p = p.withUser(it)
                replaceProfile(p)
            }
            this.session = session
            enterMain(p)
        } else {
            info = "Sign in again to ${p.name}."
            openSignIn(p)
        }
    } catch (e: ApiException) {
        AppLog.warn("signin", "Opening the profile failed: ${e.message ?: ""}", status = e.status)
        // HTTP 426 (Upgrade Required) becomes an update prompt instead of a plain error.
        if (e.status == 426) {
            update = AppViewModel.UpdateNeeded(e.message ?: "Update the app.", e.updateUrl)
        } else {
            error = e.message
        }
        // If the app is still starting up, a failed restore must not leave it on
        // the loading screen — fall back to the home screen.
        if (screen == Screen.Loading) home()
    } finally {
        // This runs on every exit, including the early return for a needed update.
        busy = false
    }
}
