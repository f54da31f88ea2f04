/*
 * Converts markdown into a flat list of spans: parse strips each line's heading marks (which bolds
 * the line) and rewrites bullets, then spans cuts the line around links and **bold** runs. Lines
 * are joined by "\n" spans, and /entity/<digits> links carry an id instead of a url.
 */
package org.fentetix.app.data

import kotlin.text.Regex

// Tiny inline-markdown parser. Yields styled spans.
object Markdown {
    data class Span(val text: String, val bold: Boolean = false, val entityId: String? = null, val url: String? = null)

    private val inline = Regex("\\[([^\\]]+)]\\(([^)\\s]+)\\)|\\*\\*(.+?)\\*\\*")
    private val entityLink = Regex("^(?:https?://[^/]+)?/entity/(\\d+)(?:[/?#].*)?$")

    fun parse(markdown: String): List<Span> {
        val out = mutableListOf<Span>()
        /**
         * Normalizes CRLF and trims trailing whitespace, so a final newline adds no empty line.
         */
        val lines = markdown.replace("\r\n", "\n").trimEnd().split('\n')
        lines.forEachIndexed { idx, raw ->
            if (idx > 0) out += Span("\n")
            var line = raw
            var bold = false
            // heading: optional 0-3 leading spaces, then #:
            Regex("^\\s{0,3}#{1,6}\\s+").find(line)?.let { m ->
                line = line.substring(m.range.last + 1)
                bold = true
            }
            // bullet: dash/star/plus -> bullet char, keep leading indent
            Regex("^(\\s*)[-*+]\\s+").find(line)?.let { m ->
                val indent = m.groupValues[1]
                line = indent + "\u2022 " + line.substring(m.range.last + 1)
            }
            spans(line, bold, out)
        }
        return out.filter { it.text.isNotEmpty() }
    }

    private fun spans(line: String, bold: Boolean, out: MutableList<Span>) {
        var idx = 0
        inline.findAll(line).forEach { m ->
            if (m.range.first > idx) out += Span(line.substring(idx, m.range.first), bold)
            if (m.groupValues[1].isNotEmpty()) {
                val url = m.groupValues[2]
                val id = entityLink.find(url)?.groupValues?.get(1)
                out += Span(m.groupValues[1], bold, id, if (id == null) url else null)
            } else {
                // In a bold run group 1 is empty, so group 3 holds the text, which is always bold.
                out += Span(m.groupValues[3], true)
            }
            idx = m.range.last + 1
        }
        // Emits the text after the last match, or the whole line when nothing matched.
        if (idx < line.length) out += Span(line.substring(idx), bold)
    }

    fun plain(markdown: String): String = parse(markdown).joinToString("") { it.text }
}
