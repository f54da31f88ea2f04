/*
 * Splits log lines into a timestamp and text and lists recent ones newest first.
 */
package org.fentetix.app.data

object Feed {
    data class Line(val stamp: String, val text: String)

    private val prefix = Regex("""^(\d{4}-\d{2}-\d{2} \d{2}:\d{2} [AP]M): (.*)$""", RegexOption.DOT_MATCHES_ALL)

    fun split(line: String): Line =
        prefix.find(line)?.let { Line(it.groupValues[1], it.groupValues[2]) }
            ?: Line("", line)

    /**
     * Lines without a stamp get an empty one.
     */
    fun newestFirst(lines: List<String>, max: Int = 50): List<Line> = lines.takeLast(max).reversed().map(::split)
}
