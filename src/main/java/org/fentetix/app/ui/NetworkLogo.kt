package org.fentetix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp

/** Shows a remote image from [url] at the given [size], falling back to [fallback] while it loads or if
 * the URL is missing/unreachable. Cached via [LogoCache] so it never re-decodes or reloads while the UI
 * re-renders. */
@Composable
fun NetworkLogo(
    url: String?,
    size: Dp,
    description: String?,
    fallback: @Composable () -> Unit,
) {
    if (url.isNullOrBlank()) { fallback(); return }
    // Start from the cache synchronously so a logo that's already loaded never flashes the fallback.
    val bitmap by produceState(initialValue = LogoCache.cached(url), key1 = url) {
        // A new url restarts this producer, but the state keeps the old url's bitmap, so it is
        // reset to this url's cached logo first; a cache miss loads it.
        value = LogoCache.cached(url)
        if (value == null) value = LogoCache.load(url)
    }
    // Delegated properties can't be smart-cast, so copy to a local before the null check.
    val image = bitmap
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = description,
            modifier = Modifier.size(size),
            contentScale = ContentScale.Fit,
        )
    } else {
        // Shown both while loading and after a failed load.
        fallback()
    }
}
