package org.fentetix.app.data

import kotlinx.serialization.json.JsonElement

/** A standing question for the user, with the answers it offers (none: free text only). */
data class Question(val id: String, val text: String, val choices: List<String>)

/** The standing-questions rules: the page the server sends, titles, and when to ask again. */
object Questions {
    /** Away at least this long, the questions are polled again on resume. */
    const val RESUME_AFTER_MS = 5 * 60_000L

    /** The genders a person can be given, at registration and in a chat plan. */
    val GENDERS = listOf("female", "male")

    /** The open questions, and whether the server is still checking for more. */
    data class Page(val questions: List<Question>, val checking: Boolean)

    /** Questions without an id or text are dropped. */
    fun parse(data: JsonElement?): Page {
        val o = data.obj() ?: return Page(emptyList(), false)
        val list = o.a("questions").orEmpty().mapNotNull { it.obj() }.mapNotNull { q ->
            val id = q.s("id")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val text = q.s("text")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            Question(id, text, q.a("choices").orEmpty().mapNotNull { it.str() })
        }
        return Page(list, o["checking"].bool() == true)
    }

    /** A question with choices that is answered in free text asks for the user's own words. */
    fun title(q: Question, typing: Boolean): String =
        if (typing && q.choices.isNotEmpty()) "${q.text} (in your own words)" else q.text

    /** True when the app comes back after being away at least [RESUME_AFTER_MS]. */
    fun dueOnResume(backgroundAt: Long, now: Long): Boolean =
        backgroundAt > 0L && now - backgroundAt >= RESUME_AFTER_MS
}
