package org.fentetix.app.ui

import org.fentetix.app.data.Links
import org.fentetix.app.data.NetworkEntry

// A network picked from the list is added like a typed address: its manifest is fetched and
// checked, then the confirmation screen opens.
internal suspend fun pickNetworkBody(n: NetworkEntry, vm: AppViewModel) {
    vm.addFrom(n.manifestUrl, Links.Parsed(url = n.manifestUrl))
}
