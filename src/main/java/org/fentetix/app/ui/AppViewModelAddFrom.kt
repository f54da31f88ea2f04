package org.fentetix.app.ui

import org.fentetix.app.data.ApiException
import org.fentetix.app.data.Http
import org.fentetix.app.data.Links
import org.fentetix.app.data.obj

/// Adds a server from a parsed link: fetches its manifest, checks it
/// against this app, and opens the confirmation screen.
internal suspend fun AppViewModel.addFrom(url: String, link: Links.Parsed) {
    try {
        // A missing or non-object reply becomes an ApiException with status 0, so it is reported
        // through the same catch as a server error.
        val m = Http.call(url).data.obj() ?: throw ApiException(0, "This address is not a Knowledge Objects server.")
        pending = AppViewModel.Pending(m, url, link.pair, Links.checkManifest(m, url, debug, version))
        // Stays null unless the manifest check asks for an update. A check that passes clears any
        // earlier notice.
        update = pending?.check?.takeIf { it.needsUpdate }
            ?.let { AppViewModel.UpdateNeeded(it.problems.joinToString(" "), it.updateUrl) }
        screen = Screen.Confirm
    } catch (e: ApiException) { error = e.message } finally { busy = false }
}
