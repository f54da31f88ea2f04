package org.fentetix.app.ui

import org.fentetix.app.data.Http
import org.fentetix.app.data.Logos
import org.fentetix.app.data.NetworkEntry
import org.fentetix.app.data.o
import org.fentetix.app.data.obj

/** Fetch a network's square logo from its manifest and remember it by the network's domain. */
internal suspend fun AppViewModel.loadNetworkLogo(entry: NetworkEntry) {
    try {
        val root = Http.getJson(entry.manifestUrl).obj()
        val data = root?.o("data")
        // Logos are keyed by lowercased domain, so lookups must lowercase too. A manifest without
        // a square logo leaves the map unchanged.
        Logos.squareUrl(data)?.let { logo -> networkLogos[entry.domain.lowercase()] = logo }
    } catch (e: Exception) {
        // Failures are ignored; the network simply has no logo.
    }
}
