package org.fentetix.app.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Key -> decoded bitmap, in access order; the least recently used entry is dropped past 60. */
private class ImagesCache : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
    /**
     * Checked after each put, so a 61st entry evicts one, leaving 60.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 60
}
