package org.fentetix.app.data

/** One network of the list: its title, the company behind it and its domain. */
data class NetworkEntry(val title: String, val company: String, val domain: String) {
    val manifestUrl: String get() = Networks.manifestUrl(domain)
}
