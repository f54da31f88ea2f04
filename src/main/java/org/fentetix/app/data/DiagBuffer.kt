/*
 * Holds diagnostic lines in arrival order under one lock, dropping the oldest once more than
 * Diag.KEEP are queued. The take method drains up to a batch of lines from the front.
 */
package org.fentetix.app.data

import kotlin.math.min
import kotlinx.serialization.json.JsonObject

/** Thread-safe bounded diagnostic queue keeping at most [Diag.KEEP] lines. */
class DiagBuffer {
    private val lines = ArrayDeque<JsonObject>()

    val size get() = synchronized(lines) { lines.size }

    fun add(line: JsonObject) = synchronized(lines) {
        lines.addLast(line)
        while (lines.size > Diag.KEEP) lines.removeFirst()
    }

    fun take(max: Int = Diag.BATCH): List<JsonObject> = synchronized(lines) {
        buildList(min(max, lines.size)) {
            // Each returned line is removed, so it is handed out only once.
            repeat(min(max, lines.size)) { add(lines.removeFirst()) }
        }
    }

    fun clear() = synchronized(lines) { lines.clear() }
}
