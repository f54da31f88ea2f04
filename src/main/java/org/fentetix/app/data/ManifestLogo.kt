package org.fentetix.app.data

// Logo URLs from a manifest; "" when absent.
data class ManifestLogo(
    val square512: String, val square192: String, val wide: String,
    val wideWidth: Int, val wideHeight: Int, val updatedAt: String,
)
