package org.fentetix.app.data

import kotlinx.serialization.json.JsonElement

// The KO-global network list (the curated set of domains this client can be
// pointed at), and the per-network discovery URL.
object Networks {

    val LIST_URL: String = System.getProperty("fentetix.networks.url", "https://networks.example/api/get-networks")

    /**
     * Accepts letters, digits, dots and hyphens up to 253 characters, with an optional colon and 1
     * to 5 digit port; spaces, slashes and schemes never match.
     */
    private val domainPattern = Regex("^[A-Za-z0-9.-]{1,253}(:\\d{1,5})?$")

    // The discovery document for a network domain: https://<domain>/api/app/manifest.
    fun manifestUrl(domain: String): String =
        "https://${domain.trim().trimEnd('/')}/api/app/manifest"

    // Parse the registry into entries: trim domains, drop malformed (no dot,
    // spaces), dedupe by normalized domain, sort by title.
    fun parse(e: JsonElement?): List<NetworkEntry> {
        val items = e.arr() ?: return emptyList()
        // Dedupe keeps the first entry per case-insensitive domain, and sorting runs after it.
        return items.mapNotNull { el ->
            val item = el.obj() ?: return@mapNotNull null
            val domain = item.s("domain")?.trim() ?: return@mapNotNull null
            // The pattern alone would accept a single label like "localhost"; the dot check
            // rejects it.
            if (!domainPattern.matches(domain) || !domain.contains('.')) return@mapNotNull null
            // A missing or blank title falls back to the domain, so sorting and display always
            // have text.
            val title = item.s("title")?.trim()?.takeIf { it.isNotBlank() } ?: domain
            val company = item.s("company")?.trim() ?: ""
            NetworkEntry(title, company, domain)
        }.distinctBy { it.domain.lowercase() }.sortedBy { it.title.lowercase() }
    }

    // Client-side search across title + company + domain (case-insensitive,
    // space = AND).
    fun filter(list: List<NetworkEntry>, query: String): List<NetworkEntry> {
        // "  Foo  bar " gives ["foo", "bar"]; the empty piece from leading spaces is dropped, so a
        // blank query returns the list unchanged.
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return list
        return list.filter { n ->
            val hay = "${n.title} ${n.company} ${n.domain}".lowercase()
            // Substring match, so "ex" matches "example.org".
            words.all { it in hay }
        }
    }
}
