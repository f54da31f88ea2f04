package org.fentetix.app.data

import kotlinx.serialization.json.JsonObject

// The step-list rules, pure: steps carrying a fold key stay hidden from the list.
object PlanSteps {
    /**
     * Presence of the key hides a step, whatever its value.
     */
    fun visible(steps: List<JsonObject>): List<JsonObject> = steps.filter { !it.containsKey("fold") }

    fun title(title: String?, withText: String?): String =
        (title ?: "Step") + (withText?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty())

    // "as <mode> (<vis>)", with Public-Write/Public-Read shortened to PW/PR.
    fun note(kind: String?, visibility: String?): String {
        // A blank kind gives an empty note even when visibility is set.
        if (kind.isNullOrBlank()) return ""
        // note("copy", "Public-Read") gives "as copy (PR)"; empty or null visibility adds no
        // parentheses.
        val vis = when (visibility) {
            "Public-Write" -> "PW"
            "Public-Read" -> "PR"
            "", null -> null
            else -> visibility
        }
        return "as $kind" + (vis?.let { " ($it)" }.orEmpty())
    }
}
