package org.fentetix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import org.fentetix.app.data.DateOfBirth

/** What the dialog lets the user enter — the full date, or only the year — as compose state.
 *  [value] is the entry as one string, built by [org.fentetix.app.data.DateOfBirth.value]. */
class DobInput {
    var yearOnly by mutableStateOf(false)
    var date by mutableStateOf<LocalDate?>(null)
    var year by mutableStateOf("")

    val value get() = DateOfBirth.value(yearOnly, date, year)

    /** The inline problem to show. Until [attempted], nothing is shown while the entry is empty
     *  or a year is still shorter than four characters; after that the problem is always shown. */
    fun shownProblem(today: LocalDate, attempted: Boolean): String? {
        // Read once so the check and the problem see the same entry.
        val v = value
        // && binds before ||, so the length rule applies only in year-only mode: year "19" shows
        // nothing yet, while "1990" is checked.
        if (!attempted && (v.isEmpty() || yearOnly && v.length < 4)) return null
        return DateOfBirth.problem(v, today)
    }
}
