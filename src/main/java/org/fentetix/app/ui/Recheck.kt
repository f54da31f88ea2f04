package org.fentetix.app.ui

import kotlinx.coroutines.delay
import org.fentetix.app.data.ApiException
import org.fentetix.app.data.Http
import org.fentetix.app.data.Links
import org.fentetix.app.data.Profile
import org.fentetix.app.data.Session
import org.fentetix.app.data.obj

/** How often the signed-in server is checked again. */
private const val NETWORK_CHECK_MS = 15 * 60_000L

// Reads the signed-in server's manifest again: when this app has become too old for it (or the
// server answers 426), the update prompt takes over. Any other failure is left for the next check.
internal suspend fun recheckBody(profile: Profile, vm: AppViewModel) {
    val url = profile.apiUrl + "/app/manifest"
    try {
        val m = Http.call(url).data.obj() ?: return
        val check = Links.checkManifest(m, url, vm.debug, vm.version)
        if (check.needsUpdate) vm.updateRequired(check.problems.joinToString(" "), check.updateUrl)
    } catch (e: ApiException) {
        if (e.status == 426) vm.updateRequired(e.message ?: "Update the app.", e.updateUrl)
    }
}

// While signed in, the server is checked again every NETWORK_CHECK_MS.
internal suspend fun networkLoopBody(session: Session, vm: AppViewModel) {
    while (true) {
        delay(NETWORK_CHECK_MS)
        recheckBody(session.profile, vm)
    }
}
