package org.fentetix.app.data

import kotlinx.serialization.json.JsonElement

// Parse the `cards` reply into the renderer shape. Only well-typed cards ship;
// cards and facts are each capped at 5. A missing kind ships as "Person";
// a thumb is kept only when it is a relative /media/ path.
object PersonCards {
    /**
     * Cards without a non-blank id are dropped before the cap of 5.
     */
    fun parse(value: JsonElement?): List<PersonCard> = value.arr().orEmpty()
        .mapNotNull { it.obj() }
        .mapNotNull { card ->
            val id = card.s("id")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val name = card.s("name") ?: id
            val kind = card.s("kind") ?: "Person"
            val thumb = card.s("thumb")?.takeIf { it.startsWith("/media/") }
            val facts = (card.a("facts").orEmpty()).mapNotNull { it.obj() }.mapNotNull {
                val label = it.s("label")
                // Facts missing a label or with a blank value are dropped before their cap, so up
                // to five usable facts survive.
                val v = it.s("value")?.takeIf { s -> s.isNotBlank() }
                if (label != null && v != null) label to v else null
            }.take(5)
            // A private flag that is absent or false both ship as false.
            PersonCard(id, name, kind, thumb, facts, card.s("desc")?.takeIf { it.isNotBlank() }, card["private"].bool() == true)
        }
        .take(5)
}
