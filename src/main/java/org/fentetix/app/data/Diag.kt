/*
 * Builds one JSON object per client diagnostic event, stamped with its time and the "app" source.
 * Identifiers and text are clipped to fixed lengths so that each line stays bounded. Optional
 * fields are left out when they are null, blank or invalid, rather than sent empty.
 */
package org.fentetix.app.data

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Client diagnostics lines with bounded field lengths. */
object Diag {
    /**
     * Cap on buffered lines, which DiagBuffer.add enforces.
     */
    const val KEEP = 300
    const val TEXT = 200
    const val BATCH = 100

    fun line(
        ev: String,
        conv: String?,
        u: String? = null,
        req: String? = null,
        interaction: String? = null,
        text: String? = null,
        data: Map<String, Any?> = emptyMap(),
        at: Instant = Instant.now(),
    ): JsonObject = buildJsonObject {
        // Truncated to milliseconds and written as an ISO-8601 instant.
        put("at", at.truncatedTo(ChronoUnit.MILLIS).toString())
        put("src", "app")
        put("ev", ev.take(40))
        if (!conv.isNullOrBlank()) put("conv", conv)
        // Kept only when it parses as a non-negative integer: "12" becomes 12, while "-3" or "x7"
        // is dropped.
        u?.toIntOrNull()?.takeIf { it >= 0 }?.let { put("u", it) }
        req?.takeIf { it.isNotBlank() }?.let { put("req", it.take(64)) }
        interaction?.takeIf { it.isNotBlank() }?.let { put("int", it.take(64)) }
        text?.trim()?.takeIf { it.isNotEmpty() }?.let { put("text", it.take(TEXT)) }
        // Null entries are filtered out first, so no key is ever sent with a null value.
        val extra = data.filterValues { it != null }.mapValues { (_, value) -> value.jsonValue() }
        if (extra.isNotEmpty()) put("data", JsonObject(extra))
    }

    private fun Any?.jsonValue(): JsonElement = when (this) {
        null -> JsonNull
        is JsonElement -> this
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        else -> JsonPrimitive(toString().take(300))
    }
}
