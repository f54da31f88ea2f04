package org.fentetix.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The date-of-birth question: pure rules only. Picker dates are read as UTC days.
 */
object DateOfBirth {
    /** Minimum age in years. */
    const val MIN_AGE = 16
    /** Maximum plausible age in years; anything older is treated as a typo. */
    const val MAX_AGE = 110
    const val REQUIRED = "Please enter your date of birth (or only the year)."
    const val CHECK = "Please check the date of birth."
    const val TOO_YOUNG = "You must be at least 16 years old."

    private val YEAR = Regex("^\\d{4}$")
    private val DATE = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    /** The submission value: a bare year when [yearOnly], else the picked date
     *  as `YYYY-MM-DD`, or blank when none was picked. */
    fun value(yearOnly: Boolean, date: LocalDate?, year: String): String =
        if (yearOnly) year.trim()
        else date?.toString() ?: ""

    /** Reduces a type-a-year field to at most four digits. */
    fun cleanYear(text: String): String = text.filter { it.isDigit() }.take(4)

    /** The picker's epoch milliseconds as the UTC calendar day. */
    fun fromPickerMillis(millis: Long): LocalDate =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

    /** The inverse of [fromPickerMillis]: the UTC start of [date] in epoch milliseconds. */
    fun toPickerMillis(date: LocalDate): Long =
        date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    /** The inline error for the current input, or null when [dob] may be submitted.
     *  Blank → [REQUIRED]; malformed, unparseable or a future date → [CHECK];
     *  under [MIN_AGE] → [TOO_YOUNG]; over [MAX_AGE] → [CHECK]. */
    fun problem(dob: String, today: LocalDate): String? {
        val value = dob.trim()
        if (value.isEmpty()) return REQUIRED
        if (YEAR.matches(value)) {
            // A bare year is compared by calendar year only, so "2009" gives 16 in 2025 even
            // before that year's birthday.
            val years = today.year - value.toInt()
            return when {
                // A future year gives a negative count and an age over 110 exceeds the range, so
                // both give CHECK.
                years !in 0..MAX_AGE -> CHECK
                years < MIN_AGE -> TOO_YOUNG
                else -> null
            }
        }
        // The strict shape is checked before parsing. Dates of that shape that do not exist, such
        // as 2023-02-30, fail in parse and are caught below.
        if (!DATE.matches(value)) return CHECK
        val birth = try {
            LocalDate.parse(value)
        } catch (e: Exception) {
            return CHECK
        }
        if (birth.isAfter(today)) return CHECK
        // Only whole years count: born 2009-06-01 and checked on 2025-05-31 gives 15, so
        // TOO_YOUNG.
        val years = Period.between(birth, today).years
        return when {
            years > MAX_AGE -> CHECK
            years < MIN_AGE -> TOO_YOUNG
            else -> null
        }
    }

    /** The body that submits the date of birth. */
    fun body(dob: String): JsonObject = buildJsonObject { put("dob", dob.trim()) }

    /** Whether the response asks for a date of birth (`"need": true`). */
    fun need(data: JsonElement?): Boolean = data.obj()?.get("need").bool() == true
}
