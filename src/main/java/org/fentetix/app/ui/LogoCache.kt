package org.fentetix.app.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.fentetix.app.data.Http

/**
 * In-memory cache of fetched, *decoded* network logo bitmaps, keyed by URL, so a given logo is decoded
 * once per session instead of on every render.
 *
 * This isn't a full image loader (no disk cache), just a small session cache with an oversize guard.
 * URLs that failed to load are remembered and not retried.
 */
internal object LogoCache {
    /**
     * Access order (third argument true) makes this an LRU: each get moves the entry to the end,
     * and a 41st entry evicts the least recently used.
     */
    private val images = object : LinkedHashMap<String, ImageBitmap>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>) = size > 40
    }
    private val failed = mutableSetOf<String>()

    /**
     * Reads take the lock too, because a get on an access-ordered map reorders it.
     */
    fun cached(url: String): ImageBitmap? = synchronized(images) { images[url] }

    suspend fun load(url: String): ImageBitmap? {
        cached(url)?.let { return it }
        if (synchronized(images) { url in failed }) return null
        val bitmap = try {
            val bytes = Http.bytes(url, null)
            // Payloads over 2,000,000 bytes are never decoded and are recorded as failures.
            if (bytes.size > 2_000_000) null
            else withContext(Dispatchers.Default) {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        } catch (e: CancellationException) {
            // A cancelled caller is not a failed URL.
            throw e
        } catch (e: Exception) {
            null
        }
        synchronized(images) { if (bitmap != null) images[url] = bitmap else failed += url }
        return bitmap
    }
}
