package org.fentetix.app.data

import java.net.URI
import java.net.URLEncoder

/**
 * The app's route set, and the rules for which links open inside the
 * web views versus outside. Paths under /webview stay inside; files
 * under /media/ open outside.
 */
object WebPaths {
    const val EXPLORE = "/webview/explore"
    const val SEARCH = "/webview/search"

    const val CLAIMS = "/webview/claims"
    const val REVIEWS = "/webview/reviews"
    const val REQUESTS = "/webview/requests"

    fun entity(id: String): String =
        "/webview/" + URLEncoder.encode(id, "UTF-8")

    /** Paths inside /webview stay in-app without a chooser. */
    fun allowedPath(path: String?): Boolean =
        path == "/webview" || path?.startsWith("/webview/") == true

    /** Entity, explore and claim detail routes that are pushed as their own screen. */
    fun stackable(path: String?): Boolean {
        val value = path.orEmpty()
        return Regex(
            """^/webview/(\d+(/[A-Za-z0-9._~%-]*)?|explore/\d+|claims/[a-f0-9]{24})$"""
        ).matches(value)
    }

    fun stackTitle(path: String?): String {
        val value = path.orEmpty()
        return when {
            value.startsWith("/webview/explore/") -> "Explore"
            value.startsWith("/webview/claims/") -> "Claim"
            else -> "Entity"
        }
    }

    /** A URL on [origin] whose path passes the allowlist; other hosts and undecidable URLs do not. */
    fun allowedUrl(url: String?, origin: String?): Boolean =
        try {
            origin != null && Links.origin(url) == origin && allowedPath(URI(url.orEmpty()).path)
        } catch (_: Exception) {
            false
        }

    /** Links to files under /media/ open outside the app. */
    fun opensOutside(url: String?): Boolean =
        try {
            URI(url.orEmpty()).path.orEmpty().startsWith("/media/")
        } catch (_: Exception) {
            false
        }

    /** The 24-hex-digit id of a /media/ source, or null if it is not one. */
    fun mediaId(src: String?): String? =
        Regex(
            """^(?:https?://[^/]+)?/media/([a-f0-9]{24})(?:/t)?(?:[?#].*)?$"""
        ).find(src.orEmpty())?.groupValues?.getOrNull(1)
}
