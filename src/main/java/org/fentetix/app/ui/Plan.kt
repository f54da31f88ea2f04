package org.fentetix.app.ui

import kotlinx.serialization.json.JsonObject

/** An action plan with its steps and approval state. */
data class Plan(
    val actionId: String,
    val interactionId: String,
    val state: String,
    val summary: String,
    val hash: String,
    val steps: List<JsonObject>,
    val error: String?,
) { val open get() = state == "pending" || state == "approved" }
