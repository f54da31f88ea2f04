/*
 * Defines the shared JSON codec settings and null-tolerant helpers that pull objects, arrays and
 * primitive values out of a JsonElement tree, yielding null instead of throwing on a type
 * mismatch; the plain functions wrap the extensions one-to-one.
 */
package org.fentetix.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Shared `kotlinx.serialization.json.Json` config + the small JsonElement
 * navigation helpers.
 */
val koJson = Json {
    // Unknown input keys are skipped instead of failing decoding, null properties are left out
    // when encoding, and default values are still written.
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

internal fun JsonElement?.obj(): JsonObject? = this as? JsonObject
internal fun JsonElement?.arr(): JsonArray? = this as? JsonArray
/**
 * JsonNull is itself a JsonPrimitive, so it is filtered out first; otherwise its content "null"
 * would come back as text.
 */
internal fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
internal fun JsonElement?.int_(): Int? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.intOrNull
internal fun JsonElement?.dbl(): Double? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.doubleOrNull
internal fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.booleanOrNull

internal fun JsonObject.s(key: String): String? = this[key].str()
internal fun JsonObject.o(key: String): JsonObject? = this[key].obj()
internal fun JsonObject.a(key: String): JsonArray? = this[key].arr()

/**
 * Each extension compiles to a static method with the same JVM signature as its plain twin, so
 * these renames avoid a clash.
 */
@JvmName("objOf") internal fun obj(e: JsonElement?): JsonObject? = e.obj()
@JvmName("strOf") internal fun str(e: JsonElement?): String? = e.str()
internal fun int(e: JsonElement?): Int? = e.int_()
@JvmName("boolOf") internal fun bool(e: JsonElement?): Boolean? = e.bool()
@JvmName("sOf") internal fun s(o: JsonObject, key: String): String? = o.s(key)
@JvmName("oOf") internal fun o(o: JsonObject, key: String): JsonObject? = o.o(key)
@JvmName("aOf") internal fun a(o: JsonObject, key: String): JsonArray? = o.a(key)

/**
 * Display text of the atom under [key], or an empty string when the key
 * is missing or the atom yields no text.
 */
internal fun JsonObject.atomText(key: String): String {
    // A key present with a JSON null value still reaches Atoms.text.
    val atom = this[key] ?: return ""
    return Atoms.text(atom)
}
