package org.fentetix.app.data

import kotlinx.serialization.json.JsonObject

// Logo URL selection from a manifest. Only absolute http:// or https:// URLs are usable; anything
// else is dropped so the caller falls back.
object Logos {
    fun usable(url: String?): String? =
        url?.trim()?.takeIf { it.startsWith("https://", true) || it.startsWith("http://", true) }

    fun parse(manifest: JsonObject?): ManifestLogo? {
        val lg = manifest?.o("logo") ?: return null
        val l = ManifestLogo(
            square512 = usable(lg.s("square_512")).orEmpty(),
            square192 = usable(lg.s("square_192")).orEmpty(),
            wide = usable(lg.s("wide")).orEmpty(),
            wideWidth = lg["wide_width"].int_() ?: 0,
            wideHeight = lg["wide_height"].int_() ?: 0,
            updatedAt = lg["updated_at"].str().orEmpty(),
        )
        // Null unless at least one URL is usable, so squareUrl falls back to logo_url.
        return if (l.square512.isNotEmpty() || l.square192.isNotEmpty() || l.wide.isNotEmpty()) l else null
    }

    // Prefers 192 when small, 512 otherwise. Falls back to the single logo_url, then null.
    fun squareUrl(manifest: JsonObject?, small: Boolean = true): String? {
        val l = parse(manifest)
        // Empty strings from parse are skipped just like a null result.
        val candidates = if (small) listOf(l?.square192, l?.square512) else listOf(l?.square512, l?.square192)
        return candidates.firstOrNull { !it.isNullOrEmpty() }
            ?: usable(manifest?.s("logo_url"))
    }
}
