/*
 * Turns a JSON atom into display text. pieces dispatches on the object's "t" tag and recurses into
 * nested atoms for lists, maps, pairs, ranges and "T-" records; text joins the resulting runs.
 * Each Piece holds one text run and, for "R" references, the referenced id, so a caller can link
 * that run. join merges lists of pieces, while number and date format scalar values.
 */
package org.fentetix.app.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.math.abs
import kotlin.math.floor

/**
 * Renders an **atom** to plain text, as a list of pieces that may carry the
 * id of a referenced object.
 */
object Atoms {

    data class Piece(val text: String, val id: String? = null)

    fun text(atom: JsonElement?): String = pieces(atom).joinToString("") { it.text }

    fun pieces(atom: JsonElement?): List<Piece> {
        // Non-object atoms render as their plain string, if they have one.
        val o = atom.obj()
            ?: return atom.str()?.let { listOf(Piece(it)) } ?: emptyList()
        // An object without a "t" tag renders nothing.
        val t = o.s("t") ?: return emptyList()
        return when {
            // A reference shows v, then cl, then "#" plus its id ("#?" when there is no id), and
            // the id travels on the piece.
            t == "R" -> listOf(Piece(o.s("v") ?: o.s("cl") ?: ("#" + (o.s("id") ?: "?")), o.s("id")))
            t == "N" -> listOf(Piece(number(o["v"].dbl())))
            t == "B" -> listOf(Piece(if (o["v"].bool() == true) "Yes" else "No"))
            t == "D" -> listOf(Piece(date(o)))
            t == "L" -> o.a("v")?.map { pieces(it) }.orEmpty().let { join(it, ", ") }
            t == "M" -> {
                val m = o.o("v") ?: JsonObject(emptyMap())
                // An "o" array fixes the key order, and keys listed there but missing from v are
                // skipped.
                val order = o.a("o")?.mapNotNull { it.str() } ?: m.keys.toList()
                order.mapNotNull { k -> m[k]?.let { listOf(Piece("$k: ")) + pieces(it) } }.let { join(it, " · ") }
            }
            t == "P" -> pieces(o["k"]) + listOf(Piece(": ")) + pieces(o["v"])
            t == "Q" -> listOf(Piece(number(o["v"].dbl()) + " " + (o.s("u") ?: "")))
            t == "C" -> listOf(Piece((o.s("cur") ?: "") + " " + number(o["v"].dbl())))
            t == "G" -> listOf(Piece("${o["lat"].dbl() ?: 0.0}, ${o["lng"].dbl() ?: 0.0}"))
            t == "I" -> listOf(Piece(o.s("alt") ?: o.s("src") ?: "Image"))
            t == "F" -> listOf(Piece(o.s("name") ?: o.s("src") ?: "File"))
            t == "X" -> pieces(o["from"]) + listOf(Piece(" – ")) + pieces(o["to"])
            t == "Z" -> emptyList()
            t == "J" -> listOf(Piece(o["v"].toString()))
            t.startsWith("T-") -> {
                val f = o.o("v") ?: JsonObject(emptyMap())
                // Fields whose rendering is empty or entirely blank are dropped before joining.
                f.values.map { pieces(it) }.filter { p -> p.any { it.text.isNotBlank() } }.let { join(it, " · ") }
            }
            else -> listOf(Piece(o.s("v") ?: ""))
        }
    }

    private fun join(parts: List<List<Piece>>, sep: String): List<Piece> {
        val out = mutableListOf<Piece>()
        // Empty parts are removed before indexing, so separators appear only between non-empty
        // parts and never doubled or trailing.
        parts.filter { it.isNotEmpty() }.forEachIndexed { i, p ->
            if (i > 0) out.add(Piece(sep))
            out.addAll(p)
        }
        return out
    }

    fun number(v: Double?): String = when {
        v == null -> ""
        // Whole values below 1e15 in magnitude print without a fraction, so 3.0 gives "3"; 2.5,
        // 1e15, infinities and NaN fall through to toString.
        v == floor(v) && !v.isInfinite() && abs(v) < 1e15 -> v.toLong().toString()
        else -> v.toString()
    }

    fun date(a: JsonObject): String {
        val v = a.s("v") ?: return ""
        // Year precision keeps only the first four characters.
        if (a.s("p") == "Y") return v.take(4)
        // A 'T' at index 10 marks a date-time: the result is the first ten characters, a space,
        // the first five characters after the T, then the tz value if present.
        if (v.length > 10 && v[10] == 'T') {
            val time = v.substring(11).take(5)
            val tz = a.s("tz")?.let { " $it" } ?: ""
            return v.substring(0, 10) + " " + time + tz
        }
        return v
    }

}
