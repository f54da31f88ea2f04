package org.fentetix.app.data

// A rendered person card: the shape shared by the roster and explain cards.
data class PersonCard(
    val id: String,
    val name: String,
    val kind: String,
    val thumb: String?,
    val facts: List<Pair<String, String>>,
    val desc: String?,
    val `private`: Boolean,
)
